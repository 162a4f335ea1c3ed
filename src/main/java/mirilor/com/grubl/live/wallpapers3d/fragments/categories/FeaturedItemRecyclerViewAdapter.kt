/*
 * Shows a list of CategoryItem values as tiles built from featured_item and animated in each time
 * they are bound. For each tile the holder first looks for a cached webp picture in the app's
 * files folder. If the file is there, a coroutine decodes it on the IO dispatcher and sets the
 * bitmap on the main thread. If not, Glide fetches the same file name from mServer. A tap reads
 * the item and position back from tags on the tile and passes them with both category names to the
 * listener.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.categories

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeaturedItemRecyclerViewAdapter(
    private val mActivity: Activity,
    private val forCategory: String,
    private val forCategoryTranslated: String,
    private val mValues: List<CategoryItem>,
    private val mServer: String,
    private val listener: Categories.OnFeaturedListListener?

    ) : RecyclerView.Adapter<FeaturedItemRecyclerViewAdapter.ViewHolder>() {

    init{
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity)
        sharedPreferences.getBoolean("show_rewarded", false)

    }

    /**
     * Each holder keeps its own preview job and stream, so a rebind can stop the work started for
     * the item that was bound before.
     */
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val rootView: View = mView
        val imageView: ImageView = mView.findViewById<ImageView>(R.id.f_item_iv)

        var previewStream: FileInputStream? = null
        // The read of the cached picture of the item bound last: binding another item cancels it.
        var previewJob: Job? = null

        /**
         * Returns true as soon as the cached file exists, before decoding has finished. If
         * decoding yields null, the tile keeps whatever it was already showing.
         */
        fun loadCachedPreview(mItem: CategoryItem):Boolean{//returns true if preview was loaded
            previewJob?.cancel()
            if (previewStream!=null){
                previewStream!!.close()
            }

            val filesDir = mActivity.filesDir
            var subdir = "parallax"

            // A loop type (l1 == 4) wins; otherwise a 2 in l1, l2 or l3 selects pixel4d, and
            // everything else uses parallax.
            if (mItem.l1 == 4) subdir = "loops"
            else if (mItem.l1 == 2) subdir = "pixel4d" else if (mItem.l2 == 2) subdir =
                "pixel4d" else if (mItem.l3 == 2) subdir = "pixel4d"
            val outDir = File(filesDir, subdir)
            // Creates the folder when it is missing, so the file lookup below works on a fresh
            // install.
            outDir.mkdirs()

            // отркываем файл
            var previewImageUrl = "${mItem.theme_name.lowercase(Locale.ROOT).replace(" ", "_")}_big.webp"
            val previewFile = File(outDir, previewImageUrl)

            if (previewFile.exists()) {

                previewJob = CoroutineScope(Dispatchers.IO).launch {

                    previewStream = previewFile.inputStream()

                    val bitmap = previewStream.use { inputStream ->
                        BitmapFactory.decodeStream(inputStream as InputStream)
                    }

                    // Switch back to main thread
                    withContext(Dispatchers.Main) {
                        // Update UI with the bitmap
                        bitmap?.let {
                            imageView.setImageBitmap(bitmap)
                        }
                    }
                }

                return true
            }

            return false

        }

    }

    /**
     * One listener is shared by all tiles; the tags set in onBindViewHolder tell it which item was
     * tapped.
     */
    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            var mItem = (view.getTag(R.id.item)) as CategoryItem
            var position = view.getTag(R.id.position)as Int

            listener?.onFeaturedSelected(forCategory, forCategoryTranslated, position, mItem)

        }
    }

    private fun buildImageUrl(mItem: CategoryItem) : String{
        var previewImageUrl = "${mItem.theme_name.lowercase(Locale.ROOT).replace(" ", "_")}_big.webp"
        var filePrefix = "parallax/webp"
        // Uses the same folder rule as loadCachedPreview. For example, l2 == 2 with mServer "S"
        // and theme "Sea View" gives "S/pixel4d/webp/sea_view_big.webp".
        if (mItem.l1 == 4) filePrefix = "loops/webp" else if (mItem.l1 == 2 || mItem.l2 == 2 || mItem.l3 == 2) filePrefix = "pixel4d/webp"

        return mServer   +   "/"     +   filePrefix + "/" +   previewImageUrl
    }

    //выбор дизайна тайлов на списке
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.featured_item, parent, false))
    }

    //установка размера и пропорций для тайла
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValues[position]

        // Called before choosing the Glide path, because it also cancels the cached read left over
        // from this holder's previous item.
        val loaded = holder.loadCachedPreview(item)

        if (!loaded) {

            val mImageUrl = buildImageUrl(item)
            // SIZE_ORIGINAL makes Glide decode the full image rather than scaling it to the view
            // size.
            var pipeline6 = Glide.with(mActivity).load(mImageUrl).override(Target.SIZE_ORIGINAL).listener(PreviewLoadListener())
            pipeline6.into(holder.imageView)
        } else {
            // A server request still waiting for this tile would later cover the cached picture.
            Glide.with(mActivity).clear(holder.imageView)
        }


        // The untagged tag is stored as well as the keyed tags that clickListener reads.
        holder.rootView.setTag(item);
        holder.rootView.setTag(R.id.item, item);
        holder.rootView.setTag(R.id.position, position);
        holder.rootView.setOnClickListener(clickListener)

        // Every bind starts the tile at 75% size and grows it by 0.25 to full size over 300 ms.
        holder.rootView.scaleX = 0.75f
        holder.rootView.scaleY = 0.75f
        holder.rootView.animate().scaleXBy(0.25f).scaleYBy(0.25f).setDuration(300).start()

    }

    override fun getItemCount(): Int = mValues.size

}
