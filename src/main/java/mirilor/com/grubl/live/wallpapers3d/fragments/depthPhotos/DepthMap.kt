package mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.annotation.Keep
import mirilor.com.grubl.live.wallpapers3d.data.Photo3D
import java.io.File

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

    /**
     * Writes the wallpaper that the 3D preview and the live wallpaper draw: the photo (read at no
     * more than twice 2048 px a side) and [depth] (white near, stretched over the photo when drawn),
     * both turned upright by the EXIF orientation, to Photo3D's imageFile and depthFile. Without a
     * depth map the photo stays flat. False when the photo can't be read.
     */
    fun save(ctx: Context, depth: Bitmap?): Boolean {
        val photo = Photo3D(uriString, null)
        val options = BitmapFactory.Options().apply { inSampleSize = maxOf(1, maxOf(exifWidth, exifHeight) / 2048) }
        val image = ctx.contentResolver.openInputStream(Uri.parse(uriString))?.use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: return false
        val turn = Matrix().apply {
            postRotate(when (orientation) { "3" -> 180f; "6" -> 90f; "8" -> 270f; else -> 0f })
        }
        photo.imageFile(ctx).parentFile?.mkdirs()
        write(upright(image, turn), photo.imageFile(ctx), Bitmap.CompressFormat.JPEG)
        if (depth != null) write(upright(depth, turn), photo.depthFile(ctx), Bitmap.CompressFormat.PNG)
        else photo.depthFile(ctx).delete()
        return true
    }

    private fun upright(bitmap: Bitmap, turn: Matrix) =
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, turn, true)

    private fun write(bitmap: Bitmap, file: File, format: Bitmap.CompressFormat) =
        file.outputStream().use { bitmap.compress(format, 92, it) }

    override fun toString(): String {
        // Prints uriString under the label originalPath and includes the full base64 depth text.
        return "DepthMap(originalPath='$uriString', depthMapBase64=$depthMapBase64, depthType=$depthType, orientation=$orientation, exifHeight=$exifHeight, exifWidth=$exifWidth, make=$make)"
    }
}
