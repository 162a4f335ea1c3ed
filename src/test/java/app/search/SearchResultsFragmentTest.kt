/*
 * A Robolectric test that hosts SearchResultsFragment in a bare activity. It clears both server
 * lists, adds the fragment, and checks the tab labels. It then waits until the pager has laid out
 * both result lists and reads their titles. Next it broadcasts a new query and waits for both
 * lists to change. Last, it checks that the pager's adapter builds a new fragment on each request.
 */
package app.search

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.fragments.category.InCategoryFragment
import mirilor.com.grubl.live.wallpapers3d.ringtones.Ringtones
import mirilor.com.grubl.live.wallpapers3d.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The search screen, against the backend stand-in, in a host of its own (the app has no route to it). */
@RunWith(RobolectricTestRunner::class)
class SearchResultsFragmentTest {

    /**
     * The host implements every listener the screen and its pages call back to, each with an empty
     * body, so those callbacks do nothing.
     */
    class Host : AppCompatActivity(), SearchResultsFragment.OnSearchListener, InCategoryFragment.Listener, Ringtones.Listener {
        override fun onWallpaperPreviewRequested(category: String, category_translated: String, index: Int, wallpaper: CategoryItem?) {}
        override fun onWallpaperItemSelected(category: String, category_translated: String, index: Int, wallpaper: CategoryItem?) {}
        override fun onCategoryItemClicked(wallpaper: CategoryItem?) {}
        override fun onRingtoneAdRequested() {}
    }

    /**
     * Reads only the rows the RecyclerView has laid out, because childCount counts attached
     * children, not the adapter's items.
     */
    private fun texts(list: RecyclerView, id: Int) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun aQueryShowsTheMatchingWallpapersAndSoundsInTheTwoTabs() {
        // No server chosen yet: the app's fallback host, which the run maps to the stand-in
        Servers.configuredServers = mutableListOf()
        Servers.nearestServers = mutableListOf()
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val search = SearchResultsFragment.newInstance(3, "nature", null, "raw", 2)
        // commitNow attaches the fragment synchronously, so its views can be found on the next
        // line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, search).commitNow()

        val tabs = host.findViewById<TabLayout>(R.id.search_tabs)
        assertEquals(listOf("Videos", "Sounds"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The pager makes its pages as it lays out
        val list = { id: Int -> host.findViewById<RecyclerView?>(id) }
        // The wait ends only when each list shows exactly two rows, so the title checks then read
        // complete lists.
        waitFor("both pages") { list(R.id.in_category_list)?.childCount == 2 && list(R.id.ringtone_list)?.childCount == 2 }
        val wallpapers = list(R.id.in_category_list)!!
        val sounds = list(R.id.ringtone_list)!!
        assertEquals(listOf("Green Valley", "Golden Forest"), texts(wallpapers, R.id.in_category_title))
        assertEquals(listOf("Rain Drops", "Ocean Waves"), texts(sounds, R.id.titleText))

        // A new query reaches both pages
        search.broadcastQuery("space")
        waitFor("the wallpapers for space") { texts(wallpapers, R.id.in_category_title) == listOf("Blue Nebula", "Red Planet") }
        waitFor("the sounds for space") { texts(sounds, R.id.titleText) == listOf("Deep Space") }
        // Each page the pager asks for is a new fragment
        val adapter = host.findViewById<ViewPager2>(R.id.pager).adapter as FragmentStateAdapter
        // Two calls for the same position must give distinct instances.
        assertNotSame(adapter.createFragment(1), adapter.createFragment(1))
    }
}
