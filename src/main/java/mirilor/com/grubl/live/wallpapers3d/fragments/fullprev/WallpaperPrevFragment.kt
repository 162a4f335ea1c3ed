/*
 * Builds a ViewPager2 over a category's items, which it reads through InCategoryFragment, and adds
 * native ad views inflated from the ads given to newInstance. It opens the pager at the page for
 * the item index in the arguments. The adapter reports card events back here, and this fragment
 * passes them on to the hosting activity, which must implement Listener. The pager and adapter
 * references exist only between onCreateView and onDestroyView, while items stays with the
 * fragment.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.fullprev

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.fragments.category.InCategoryFragment

/**
 * The wallpaper pager of one category (its stored list, or My Wallpapers), opened at the chosen
 * item, with native ad cards between. The cards' downloads go to the host's banner, and saving or
 * unlocking an item to the host.
 */
class WallpaperPrevFragment : Fragment(), MyWallpaperPrevRecyclerViewAdapter.OnItemActionListener {

    interface Listener {
        fun onDownloadStatusChanged(id: Int, name: String)
        fun onItemSelected(mItem: CategoryItem)
    }

    private var listener: Listener? = null
    /**
     * Only newInstance sets this, and it is not in the arguments bundle, so a fragment that the
     * system rebuilds starts with no ads.
     */
    private var nativeAds: List<NativeAd> = emptyList()
    /**
     * The category's items in their stored order; ARG_INDEX is an index into this list, and
     * showItem searches it by theme name.
     */
    private var items: List<CategoryItem> = emptyList()
    private var pager: ViewPager2? = null
    private var adapter: MyWallpaperPrevRecyclerViewAdapter? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any context that is not a Listener fails at attach time, not later when a card reports.
        listener = context as? Listener ?: throw RuntimeException("$context must implement WallpaperPrevFragment.Listener")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_wallpaper_prev, container, false) as ViewPager2
        // A missing category argument reads as an empty name.
        val category = requireArguments().getString(ARG_CATEGORY, "")
        items = InCategoryFragment.itemsOf(requireContext(), category)
        // Each ad gets its own card, inflated against the pager for its layout params but not
        // attached to it.
        val adViews = nativeAds.map { ad ->
            (inflater.inflate(R.layout.native_ad_card, view, false) as NativeAdView).also { InCategoryFragment.bindNativeAd(it, ad) }
        }
        // The trailing lambda lets the adapter turn the pager's swiping on or off.
        val adapter = MyWallpaperPrevRecyclerViewAdapter(requireActivity(), category, items,
            InCategoryFragment.savedWallpapers(requireContext()), Servers.getHttpsBaseUrl(), listener, adViews) { view.isUserInputEnabled = it }
        adapter.setListener(this)
        view.adapter = adapter
        // positionOf turns the item index into a pager position, which can differ once ad cards
        // sit between items; false jumps there with no scroll animation.
        view.setCurrentItem(adapter.positionOf(requireArguments().getInt(ARG_INDEX)), false)
        this.adapter = adapter
        pager = view
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing these lets the view and its adapter go; until the next onCreateView, showItem
        // returns early.
        pager = null
        adapter = null
    }

    /** After the item was added to My Wallpapers: its card shows it saved, and the pager turns to it. */
    fun showItem(item: CategoryItem, extra: String?) {
        // Without a view there is nothing to refresh.
        val adapter = adapter ?: return
        // Rereads which items are saved, then redraws every card, because any of them may change
        // its saved mark.
        adapter.loadSavedItems()
        adapter.notifyDataSetChanged()
        // Matches by theme_name, so a different object for the same item is still found; -1 leaves
        // the page where it is.
        val index = items.indexOfFirst { it.theme_name == item.theme_name }
        if (index >= 0) pager?.setCurrentItem(adapter.positionOf(index), false)
    }

    /** A tap on a card whose preview is up: saving (or unlocking) the item is the host's. */
    override fun onItemToggled(item: CategoryItem) {
        listener?.onItemSelected(item)
    }

    /** A card's files finished downloading with this status (0 done). */
    override fun onItemBound(item: CategoryItem, position: Int) {
        listener?.onDownloadStatusChanged(position, item.theme_name)
    }

    /** A card's files started downloading. */
    override fun onItemClicked(item: CategoryItem) {
        // -1 tells the host that this item's download has started.
        listener?.onDownloadStatusChanged(-1, item.theme_name)
    }

    override fun onPageChanged(position: Int) {
    }

    companion object {
        private const val ARG_INDEX = "index"
        private const val ARG_CATEGORY = "category"
        private const val ARG_CATEGORY_TRANSLATED = "category-translated"

        /**
         * The index and category go through the arguments bundle; the ads list is set directly on
         * the instance.
         */
        fun newInstance(index: Int, category: String, categoryTranslated: String, nativeAds: MutableList<NativeAd>) =
            WallpaperPrevFragment().apply {
                this.nativeAds = nativeAds
                arguments = Bundle().apply {
                    putInt(ARG_INDEX, index)
                    putString(ARG_CATEGORY, category)
                    putString(ARG_CATEGORY_TRANSLATED, categoryTranslated)
                }
            }
    }
}
