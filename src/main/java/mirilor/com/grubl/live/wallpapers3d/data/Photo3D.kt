/*
 * Maps a gallery photo to the two files its wallpaper is kept in; both names come from one key, so
 * a URI always gives the same pair of paths.
 */
package mirilor.com.grubl.live.wallpapers3d.data

import android.content.Context
import java.io.File

/**
 * A gallery photo (its content URI and display name). The wallpaper made from a depth photo lies in
 * the app's files under names taken from the URI: the upright photo and its depth map (white near).
 */
data class Photo3D(val uriString: String, val displayName: String?) {
    private val key get() = uriString.replace(Regex("[^A-Za-z0-9]"), "_")

    fun imageFile(ctx: Context) = File(ctx.filesDir, "photo3d/$key.jpg")

    fun depthFile(ctx: Context) = File(ctx.filesDir, "photo3d/${key}_depth.png")
}
