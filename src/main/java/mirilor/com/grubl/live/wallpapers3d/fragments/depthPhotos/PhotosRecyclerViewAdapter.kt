/*
 * Keeps the depth photos that the scan has found so far. Glide loads each one from its content
 * URI, centre-cropped into its cell, and a tap passes the photo to the listener.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.data.Photo3D

/** The grid of depth photos; the scan adds them one by one. A tap hands the photo to the listener. */
class PhotosRecyclerViewAdapter(
    private val photos: MutableList<Photo3D>,
    private val listener: PhotoClickListener
) : RecyclerView.Adapter<PhotosRecyclerViewAdapter.ViewHolder>() {

    class ViewHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    /**
     * Appends the photo and announces only the new last row, so rows already shown are not bound
     * again.
     */
    fun addItem(photo: Photo3D) {
        photos.add(photo)
        notifyItemInserted(photos.size - 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.depth_photo_item, parent, false) as ImageView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val photo = photos[position]
        Glide.with(holder.image).load(Uri.parse(photo.uriString)).centerCrop().into(holder.image)
        // The display name may be null, which leaves the cell without a description.
        holder.image.contentDescription = photo.displayName
        holder.image.setOnClickListener { listener.onPhotoClicked(photo) }
    }

    override fun getItemCount() = photos.size
}
