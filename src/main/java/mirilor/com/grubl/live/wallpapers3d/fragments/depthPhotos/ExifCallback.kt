/*
 * Gets each depth photo the gallery scan finds, then one call when it ends.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos

import mirilor.com.grubl.live.wallpapers3d.data.Photo3D

/** What the gallery scan reports, on the UI thread: each depth photo found, then the end. */
interface ExifCallback {
    fun onPhotoLoaded(a3DPathFound: Photo3D)
    fun onLoadingDone()
}
