package mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos

import androidx.annotation.Keep

@Keep
data class DepthMap(
    val uriString: String,
    var depthMapBase64: String?,
    var depthType: String?,
    var orientation: String?,
    var exifHeight: Int,
    var exifWidth: Int,
    var make: String?
) {
    /**
     * Ready only when every string is non-blank and both EXIF sizes are nonzero; negative sizes
     * still count.
     */
    val isReady: Boolean
        get() = uriString.isNotBlank() &&
                !depthMapBase64.isNullOrBlank() &&
                !depthType.isNullOrBlank() &&
                !orientation.isNullOrBlank() &&
                exifHeight != 0 &&
                exifWidth != 0 &&
                !make.isNullOrBlank()

    override fun toString(): String {
        // Prints uriString under the label originalPath and includes the full base64 depth text.
        return "DepthMap(originalPath='$uriString', depthMapBase64=$depthMapBase64, depthType=$depthType, orientation=$orientation, exifHeight=$exifHeight, exifWidth=$exifWidth, make=$make)"
    }
}
