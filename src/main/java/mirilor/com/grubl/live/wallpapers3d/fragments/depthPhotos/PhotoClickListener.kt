/*
 * Lets the depth-photo grid tell its owner which photo was tapped.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos

import mirilor.com.grubl.live.wallpapers3d.data.Photo3D

/** A tap on a photo of the grid. */
interface PhotoClickListener {
    fun onPhotoClicked(photo: Photo3D?)
}
