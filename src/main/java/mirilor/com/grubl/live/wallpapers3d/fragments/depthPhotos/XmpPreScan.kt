/*
 * Holds the metadata gathered for a depth photo and reports whether every value the pre-scan needs
 * has been filled in.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos

import androidx.annotation.Keep
import mirilor.com.grubl.live.wallpapers3d.data.Photo3D

@Keep
data class XmpPreScan(
        var originalImage: Photo3D,
    var depthMapSize: Int = 0,
       var depthType: String?,
       var mime: String?,
    var make: String?) {
    /**
     * Returns true only when the photo's uriString is non-blank, depthMapSize is non-zero and
     * depthType, mime and make are all non-blank; for example, depthMapSize 0 gives false.
     */
    fun preScanComplete(): Boolean {
        // The toString below never returns null, so the let block always decides the result.
        return (toString()?.let {
            if (!originalImage.uriString.isNullOrBlank()
                && depthMapSize != 0
                && !depthType.isNullOrBlank()
                && !mime.isNullOrBlank()
                && !make.isNullOrBlank())
                return true
            return false
        } ?: return false)
    }

    override fun toString(): String {
        return "XmpPreScan(originalImage='$originalImage', depthMapSize=$depthMapSize, depthType=$depthType, mime=$mime, make=$make)"
    }
}
