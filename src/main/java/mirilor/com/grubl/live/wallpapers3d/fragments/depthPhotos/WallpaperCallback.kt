/*
 * A single callback that receives the result of making a wallpaper from a photo.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos

import mirilor.com.grubl.live.wallpapers3d.data.Photo3D

/** The photo whose wallpaper was made, or null when none could be made. */
interface WallpaperCallback {
    fun onResult(photo3D: Photo3D?)
}
