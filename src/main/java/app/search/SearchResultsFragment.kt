package app.search

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.fragments.category.InCategoryFragment
import mirilor.com.grubl.live.wallpapers3d.ringtones.Ringtones

/***
 * Shows the results of a search in two tabs
 *
 * 1. The first tab shows an InCategoryFragment for the search.
 * 2. The second tab shows a Ringtones fragment for the search.
 *
 * The pages are supplied by SearchPagerAdapter.
 */
class SearchResultsFragment : Fragment() {

    // A reference to the ViewPager instance
    private lateinit var viewPager: ViewPager2

    // A reference to the page adapter model for the list
    private lateinit var pagerAdapter: SearchPagerAdapter

    /**
     * Set in onAttach, which throws unless the host implements OnSearchListener.
     */
    private var listener: OnSearchListener? = null

    private var tabViews: List<View>? = null

    fun setTabViews(views: List<View>?) {
        tabViews = views
    }

    /**
     * Store the query and broadcast it to interested receivers
     */
    fun broadcastQuery(query: String) {
        // The query goes into the arguments so an adapter built later reads it. Nothing is stored
        // when there are no arguments.
        arguments?.putString("search", query)
        // Receivers must match the "grubl.query" action and the "query" extra. Nothing is sent
        // while detached from an activity.
        val intent = Intent("grubl.query")
        intent.putExtra("query", query)
        activity?.sendBroadcast(intent)
    }

    /** Must be implemented by the hosting activity */
    interface OnSearchListener

    /**
     * Pager adapter holding the two search result pages.
     */
    private inner class SearchPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {

        // Ringtones page for the search: the latest one made, whose playback stopPlayback stops
        private var ringtonesFragment: Ringtones? = null

        fun stopPlayback() {
            ringtonesFragment?.stopPlayback()
        }

        /**
         * Creates the fragment for the given page from the fragment arguments, a new one on each call.
         */
        override fun createFragment(position: Int): Fragment {
            // The ?: defaults apply only when there is no arguments bundle. A missing int key in a
            // present bundle gives 0.
            val cols = arguments?.getInt("column-count") ?: 3
            // A missing search term makes this "search_null", since a null string is concatenated
            // as "null".
            val arg = "search_" + arguments?.getString("search")
            val adsType = arguments?.getString("ads-type") ?: "raw"
            return when (position) {
                0 -> InCategoryFragment.newInstance(true, cols, arg, "search", adsType)
                // Same here: a missing term is passed on as the text "null".
                1 -> Ringtones.newInstance(true, "${arguments?.getString("search")}", arguments?.getString("ads-type") ?: "raw")
                    .also { ringtonesFragment = it }
                // Positions past 1 get a blank Fragment, because getItemCount follows num_pages, which
                // may exceed 2.
                else -> Fragment()
            }
        }

        /**
         * This is the number of pages managed by this adapter
         */
        override fun getItemCount(): Int = arguments?.getInt("num_pages") ?: 2

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnSearchListener) {
            this.listener = context
        } else {
            // Failing here surfaces a wrong host at attach time, not later.
            throw RuntimeException(context.toString() + " must implement OnSearchFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_tab, container, false)
    }

    /**
     * Stop playback when the fragment is paused
     */
    override fun onPause() {
        super.onPause()
        // Relies on onViewCreated having assigned pagerAdapter. Reading the lateinit before then
        // throws.
        pagerAdapter.stopPlayback()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val searchTabs = view.findViewById<TabLayout>(R.id.search_tabs)
        // Pager and tabs are set up only while attached to an activity.
        activity?.let {
            // Set up the ViewPager with the sections adapter.
            viewPager = view.findViewById(R.id.pager)
            // Keeps both result pages created while the other one is shown.
            viewPager.offscreenPageLimit = 2

            // Instantiate the SearchPagerAdapter instance
            pagerAdapter = SearchPagerAdapter(it)

            // Attach the page adapter to the view pager
            viewPager.adapter = pagerAdapter

            val searchTabMediator = TabLayoutMediator(searchTabs, viewPager, TabLayoutMediator.TabConfigurationStrategy(::configureTab))
            searchTabMediator.attach()

        }
    }

    /**
     * Configure each tab with an icon and text value
     */
    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        // Returns null when no drawable is loaded. Otherwise the icon is tinted light gray using
        // SRC_ATOP.
        fun drawable(@DrawableRes iconRes: Int, @ColorInt color: Int = Color.LTGRAY): Drawable? = ResourcesCompat.getDrawable(resources, iconRes, null)?.run { setColorFilter(color, PorterDuff.Mode.SRC_ATOP); this }
        when (position) {
            0 -> {
                tab.setIcon(drawable(R.drawable.ic_movie_black_24dp))
                tab.setText(getString(R.string.videos))
            }
            1 -> {
                tab.setIcon(drawable(R.drawable.ic_audiotrack_black_24dp))
                tab.setText(getString(R.string.sounds))
            }
            else -> {
                // Pages past the two known ones get no icon and empty text.
                tab.setIcon(null)
                tab.setText("")
            }
        }
    }

    companion object {

        /**
         * Creates a new SearchResultsFragment with its arguments.
         *
         * @param colCount      The number of columns.
         * @param searchTerm    The search term
         * @param views         The tab views
         * @param adsType       The ads type passed to the pages
         * @param numPages      The number of pages
         * @return A new SearchResultsFragment
         */
        fun newInstance(colCount: Int, searchTerm: String, views: List<View>?, adsType: String, numPages: Int): SearchResultsFragment {
            // Tab views live only in a field, not in the arguments bundle.
            val fragment = SearchResultsFragment().also { it.setTabViews(views) }
            val args = Bundle()
            // These keys must match those read by SearchPagerAdapter, getItemCount and
            // broadcastQuery.
            args.putInt("num_pages", numPages)
            args.putInt("column-count", colCount)
            args.putString("search", searchTerm)
            args.putString("ads-type", adsType)
            fragment.arguments = args
            return fragment
        }
    }
}
