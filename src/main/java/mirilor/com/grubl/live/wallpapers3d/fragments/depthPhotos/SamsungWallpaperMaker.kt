/*
 * Reads the whole photo from its content URI and finds the named block in the trailer at the end
 * of the file. It turns the block's bytes into a grey bitmap whose width and height follow the
 * EXIF aspect, then passes that bitmap, or null, to DepthMap.save.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import mirilor.com.grubl.live.wallpapers3d.data.Photo3D
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Makes the wallpaper of a Samsung dual-camera photo from the raw 8-bit depth map (white near) that
 * the trailer after its image holds in the block DualShot_DepthMap_1. The map's size is not stored:
 * it has the photo's aspect (its EXIF size). A photo without the block, or a block of no such size,
 * stays flat.
 */
class SamsungWallpaperMaker {
    fun make(ctx: Context, photo: Photo3D, depthMap: DepthMap): Boolean {
        // The whole file is read into memory because the directory is found from its end. A null
        // stream from openInputStream throws here.
        val bytes = ctx.contentResolver.openInputStream(Uri.parse(photo.uriString))!!.use { it.readBytes() }
        return depthMap.save(ctx, trailerBlock(bytes, "DualShot_DepthMap_1")?.let { toBitmap(it, depthMap) })
    }

    private fun toBitmap(raw: ByteArray, depthMap: DepthMap): Bitmap? {
        if (depthMap.exifWidth <= 0 || depthMap.exifHeight <= 0) return null
        // Solves w × h = size with h / w = exifHeight / exifWidth, so h = sqrt(size × H / W). A
        // 4000×3000 photo with 480000 bytes gives h = sqrt(360000) = 600 and w = 800.
        val height = sqrt(raw.size.toDouble() * depthMap.exifHeight / depthMap.exifWidth).roundToInt()
        // A size that is not a whole number of rows gives null, so a rounding miss does not yield
        // a skewed image.
        if (height == 0 || raw.size % height != 0) return null
        // Kotlin bytes are signed; the and 0xFF turns -1 into 255.
        val pixels = IntArray(raw.size) { (raw[it].toInt() and 0xFF).let { v -> Color.rgb(v, v, v) } }
        return Bitmap.createBitmap(pixels, raw.size / height, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * The data of the named block. The trailer ends with its directory: "SEFH", version and count
     * (32-bit little-endian), count entries of (2 bytes, type 2 bytes, the block's distance back
     * from SEFH, its length), the directory's length, "SEFT". A block is 2 bytes, its type (2), its
     * name's length (4), the name, the data.
     */
    private fun trailerBlock(bytes: ByteArray, name: String): ByteArray? {
        val end = bytes.size
        if (end < 8 || String(bytes, end - 4, 4, Charsets.ISO_8859_1) != "SEFT") return null
        // The directory's length sits just before SEFT, and SEFH lies that many bytes before the
        // length field.
        val sefh = end - 8 - readInt(bytes, end - 8)
        if (sefh < 0 || String(bytes, sefh, 4, Charsets.ISO_8859_1) != "SEFH") return null
        // The count is at SEFH + 8, after the 4-byte tag and the version; the 12-byte entries
        // start at SEFH + 12.
        for (i in 0 until readInt(bytes, sefh + 8)) {
            val entry = sefh + 12 + i * 12
            val block = sefh - readInt(bytes, entry + 4)
            val length = readInt(bytes, entry + 8)
            val nameLength = readInt(bytes, block + 4)
            if (String(bytes, block + 8, nameLength, Charsets.ISO_8859_1) == name)
                // The data runs from just after the name to the block's end; the block's length
                // counts from its start, header included.
                return bytes.copyOfRange(block + 8 + nameLength, block + length)
        }
        return null
    }

    private fun readInt(bytes: ByteArray, at: Int): Int =
        (3 downTo 0).fold(0) { value, i -> (value shl 8) or (bytes[at + i].toInt() and 0xFF) }
}
