/*
 * Drives Main through browsing. Picking a category, a colour or the New Wallpapers row fills the
 * in_category_list grid from the server. Tapping an item opens a ViewPager2 of preview cards, and
 * tapping a card downloads its layers and brings up a GLPreviewView. Views are not laid out by
 * themselves here, so every grid and pager list is measured and laid out at 1080 × 1920 before
 * view holders are looked up. Fetches run off the main thread, so their results are awaited with
 * waitFor rather than asserted at once.
 */
package mirilor.com.grubl.live.wallpapers3d

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import backend.Placeholders
import mirilor.com.grubl.live.wallpapers3d.glpreview.GLPreviewView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperShadow::class]) // a saved or unlocked wallpaper is set
class BrowseAndPreviewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        // Every test starts past the welcome screen, so Main opens on the home screen.
        prefs.edit().putBoolean("show_welcome", false).commit()
    }

    /** Main from its start, once the last-ID check has ended. */
    private fun start(): Main {
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        // The spin_kit view turning INVISIBLE is the sign the startup check has ended. Tests begin
        // only after that.
        waitFor("the last-ID check") { main.findViewById<View>(R.id.spin_kit).visibility == View.INVISIBLE }
        return main
    }

    private fun RecyclerView.laidOut(): RecyclerView {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return this
    }

    private fun grid(main: Main) = main.findViewById<RecyclerView>(R.id.in_category_list).laidOut()

    /** The titles in the open grid (its native ad has none). */
    private fun titles(main: Main): List<String> {
        // While a fragment change has removed the grid, this returns an empty list, so the
        // caller's wait keeps polling instead of failing.
        val grid = main.findViewById<RecyclerView?>(R.id.in_category_list)?.laidOut() ?: return emptyList()
        // mapNotNull drops positions with no laid-out holder and views with no title, such as the
        // native ad.
        return (0 until grid.adapter!!.itemCount).mapNotNull {
            grid.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.in_category_title)?.text?.toString()
        }
    }

    /** The grid comes to show these items (its fetch runs on another thread). */
    private fun assertShows(main: Main, vararg expected: String) {
        waitFor("the grid to show ${expected.toList()}") { titles(main) == expected.toList() }
    }

    private fun tapItem(main: Main, position: Int) {
        // Lays the grid out again before looking up the holder, because the click needs a bound
        // view at that position.
        grid(main).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** The preview card on the pager's current page (laid out once: a new layout would recycle it). */
    private fun card(main: Main): View {
        val pager = main.findViewById<ViewPager2>(R.id.wallpaper_pager)
        // ViewPager2's first child is its inner RecyclerView. It is laid out only while its width
        // is still 0.
        val list = (pager.getChildAt(0) as RecyclerView).let { if (it.width == 0) it.laidOut() else it }
        return list.findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
    }

    /** A tap on the card fetches the files of its live preview, which then comes up; the banner tells of the download. */
    private fun download(main: Main) {
        // Robolectric keeps the window gone, so the card's next layout drops the preview again: its coming is watched
        var preview: View? = null
        // The listener must be in place before performClick, or a GLPreviewView added during the
        // click would be missed.
        card(main).findViewById<ViewGroup>(R.id.preview_container).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { if (child is GLPreviewView) preview = child }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        card(main).performClick()
        val status = main.findViewById<TextView>(ViewIds.downloadStatus)
        // The banner must already read "downloading" right after the click, and "finished" once
        // the preview has arrived.
        assertEquals(main.getString(R.string.downloading), status.text.toString())
        waitFor("the live preview") { preview != null }
        assertEquals(main.getString(R.string.finished), status.text.toString())
    }

    @Test
    fun aCategoryAColourAndNewWallpapersShowTheirItemsFromTheServer() {
        val main = start()
        // Position 1 is the first category after New Wallpapers at position 0.
        main.findViewById<RecyclerView>(R.id.cat_recycler).laidOut().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertShows(main, "Blue Nebula", "Red Planet") // the backend's Space wallpapers

        val menu = main.findViewById<ExpandableListView>(ViewIds.menuList)
        // Calls onChildClick directly with the colour section's group id and child position 5,
        // instead of tapping the expandable menu.
        main.onChildClick(menu, menu, main.colorSectionId, 5, 5L) // Select by Color: Blue
        assertShows(main, "Blue Nebula")
        menu.performItemClick(menu, 4, 4L) // New Wallpapers (after Stop Ads!, RingTones, My Videos, My Wallpapers)
        // NEWEST lists all seven released items newest first, so the grid's order is checked as
        // well as its contents.
        assertShows(main, *NEWEST)
        assertEquals(main.getString(R.string.new_wallpapers), main.findViewById<TextView>(ViewIds.toolbarTitle).text.toString())
    }

    @Test
    fun anItemOpensItsPreviewWhoseFilesComeThroughTheBannerThenTheLiveView() {
        val main = start()
        val menu = main.findViewById<ExpandableListView>(ViewIds.menuList)
        menu.performItemClick(menu, 4, 4L) // New Wallpapers
        assertShows(main, *NEWEST)
        // Position 2 in the newest-first list is Purple Waves, and the pager opens at the same
        // index.
        tapItem(main, 2)
        assertEquals(2, main.findViewById<ViewPager2>(R.id.wallpaper_pager).currentItem)
        assertEquals("Purple Waves", card(main).findViewById<TextView>(R.id.theme_title).text.toString())

        // Its three layers come from the backend stand-in: one purple placeholder each
        download(main)
        for (layer in listOf("back", "middle", "front")) {
            // Each layer file under parallax is named from the theme name, lower-cased with
            // underscores, plus the layer. Its bytes must equal a 540 × 960 solid image in that
            // colour.
            assertArrayEquals(Placeholders.solidWebp(540, 960, 0x6A1B9A), File(app.filesDir, "parallax/purple_waves_$layer.webp").readBytes())
        }
    }

    @Test
    fun backStepsFromThePreviewToItsGridAndFromHomeOut() {
        val main = start()
        val title = main.findViewById<TextView>(ViewIds.toolbarTitle)
        main.findViewById<RecyclerView>(R.id.cat_recycler).laidOut().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertShows(main, "Blue Nebula", "Red Planet")
        val category = title.text.toString()
        tapItem(main, 1)
        // A local helper, so each Back is followed by idle() before the next assertion.
        fun back() = main.onBackPressed().also { idle() } // as the system does for the Back key
        back()
        // Back from the preview restores the category's toolbar title, and the grid shows the same
        // items.
        assertEquals(category, title.text.toString())
        assertShows(main, "Blue Nebula", "Red Planet")

        // The clean row brings back the home screen, the bottom of the back stack: Back there goes
        // out, through the rate prompt, which on its first day only starts the day.
        val menu = main.findViewById<ExpandableListView>(ViewIds.menuList)
        // Group 8 is the clean row. Its dialog's positive button starts the clean-up, after which
        // Main shows the home screen again.
        main.onGroupClick(menu, menu, 8, 8L) // Live Wallpaper not working?
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_positive).performClick()
        waitFor("the home screen") { main.findViewById<View?>(R.id.cat_recycler) != null }
        back()
        // isFinishing shows that Back from home left the activity, with no rate dialog in the way.
        assertTrue(main.isFinishing)
    }

    @Test
    fun myWallpapersRemovesAnItemAndThePreviewsSaveToggleBringsItBack() {
        // Seeds My Wallpapers as JSON pairs, each with an empty first and the item second, the
        // same shape SetWallpaperTest writes with Gson.
        prefs.edit().putString("My Wallpapers", """[{"first":"","second":{"id":1,"theme_name":"Blue Nebula","l1":1}},{"first":"","second":{"id":2,"theme_name":"Red Planet","l1":2}}]""").commit()
        val main = start()
        val menu = main.findViewById<ExpandableListView>(ViewIds.menuList)
        menu.performItemClick(menu, 3, 3L) // My Wallpapers
        assertShows(main, "Blue Nebula", "Red Planet")

        // A long press asks to remove the item, and the dialog's positive button confirms it.
        grid(main).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_positive).performClick()
        assertShows(main, "Red Planet")
        // The removal shows in the stored JSON as a "removed--" marker.
        assertTrue(prefs.getString("My Wallpapers", "")!!.contains("removed--"))

        // Space comes from the server, not from the saved list, so both items show again.
        main.onCategorySelected(mirilor.com.grubl.live.wallpapers3d.data.CatItem("Space", "", "Space", "", 0))
        assertShows(main, "Blue Nebula", "Red Planet")
        tapItem(main, 0)
        download(main) // the live preview comes up
        // Advances the main looper's clock by 500 ms and runs what is due before the card is
        // tapped again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        card(main).performClick() // and the next tap saves it
        menu.performItemClick(menu, 3, 3L)
        // Blue Nebula is listed again, ahead of Red Planet, after the save.
        assertShows(main, "Blue Nebula", "Red Planet")
    }

    private companion object {
        /** The backend's released wallpapers, newest first. */
        val NEWEST = arrayOf("Pink Bloom", "Dark Tower", "Purple Waves", "Golden Forest", "Green Valley", "Red Planet", "Blue Nebula")
    }
}
