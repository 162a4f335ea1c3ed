/*
 * Shows the AI wallpapers in a three-column grid. The adapter fills the items list and calls back
 * into this fragment, which opens the pager at a tapped position or shows a failed page's message
 * as an error toast. The Create button hands a request screen to Main only when AiRequest.create
 * returns one.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mirilor.com.grubl.live.wallpapers3d.Main
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.MyToast
import mirilor.com.grubl.live.wallpapers3d.data.AiWallpaperItem

/**
 * The AI Dreams screen that Main opens from its category: the grid of the AI wallpapers that the
 * server lists (GalleryRecyclerViewAdapter pages them in). A tap opens that wallpaper in the pager
 * (GalleryBig); Create opens the request form (AiRequest).
 */
class Gallery : Fragment(), GalleryRecyclerViewAdapter.OnItemActionListener {
    /**
     * The list handed to the adapter; onItemClicked passes this same list to Main together with
     * the tapped position.
     */
    private val items: MutableList<AiWallpaperItem> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_gallery, container, false)
        val grid = view.findViewById<RecyclerView>(R.id.ai_grid)
        grid.layoutManager = GridLayoutManager(context, 3)
        grid.adapter = GalleryRecyclerViewAdapter(items, this, grid, "", null, requireActivity(), 0, "YOUR_API_KEY")
        view.findViewById<View>(R.id.create_button).setOnClickListener {
            AiRequest.create(null, null)?.let { (requireActivity() as Main).showAiScreen(it) }
        }
        return view
    }

    /**
     * Load-state changes are ignored on this screen.
     */
    override fun onLoadStateChanged(state: Int) {}

    override fun onItemClicked(position: Int, item: AiWallpaperItem) {
        (activity as? Main)?.showAiGallery(position, items)
    }

    /** A page failed: its message. */
    override fun onDataLoaded(data: String) {
        // context is null once the fragment is detached, so a failure that arrives late shows no
        // toast.
        context?.let { MyToast().show(it, data, MyToast.ToastType.ERROR) }
    }
}
