/*
 * Decodes the base64 depth image held in a DepthMap, inverts its red channel into a grey bitmap,
 * and passes that bitmap, or null, to DepthMap.save. make returns whatever save returns.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import mirilor.com.grubl.live.wallpapers3d.data.Photo3D

/**
 * Makes the wallpaper of a Google depth photo from the depth image of its XMP (GDepth:Data, base64).
 * Both formats put the near plane at 0 and the far one at 1 (RangeInverse in inverse depth, which
 * parallax follows, RangeLinear in depth), so the map is turned round to white near; a map in another
 * format, or none, leaves the photo flat.
 */
class GoogleWallpaperMaker {
    fun make(ctx: Context, depthMap: DepthMap, photo: Photo3D): Boolean = depthMap.save(ctx, depthOf(depthMap))

    private fun depthOf(depthMap: DepthMap): Bitmap? {
        // Any other depth type gives null before anything is decoded.
        if (depthMap.depthType != "RangeInverse" && depthMap.depthType != "RangeLinear") return null
        val data = Base64.decode(depthMap.depthMapBase64 ?: return null, Base64.DEFAULT)
        val depth = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        val pixels = IntArray(depth.width * depth.height)
        depth.getPixels(pixels, 0, depth.width, 0, 0, depth.width, depth.height)
        for (i in pixels.indices) {
            // Only red is read, since the map is grey. A far value of 255 becomes 0 (black), and a
            // near value of 0 becomes 255 (white).
            val near = 255 - Color.red(pixels[i])
            pixels[i] = Color.rgb(near, near, near)
        }
        // The new bitmap keeps the depth image's size, not the photo's.
        return Bitmap.createBitmap(pixels, depth.width, depth.height, Bitmap.Config.ARGB_8888)
    }
}
