package mirilor.com.grubl.live.wallpapers3d

import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.glpreview.GLPreviewView
import org.junit.After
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
@Config(shadows = [LiveWallpaperShadow::class]) // a saved or unlocked wallpaper is set (issue 8)
class BrowseAndPreviewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private lateinit var server: LoopbackServer

    private val lists = mapOf(
        "Space" to """[{"id":1,"theme_name":"Blue Sky","l1":1},{"id":2,"theme_name":"Red Moon","l1":1,"tokens":0}]""",
        "Blue" to """[{"id":3,"theme_name":"Ocean","l1":1}]"""
    )

    @Before
    fun setUp() {
        server = LoopbackServer { path, query ->
            when {
                path.endsWith("/list5") -> lists[query.substringAfter("category=")]
                path.endsWith("/newItems") -> if ("latest=" in query) """[{"ID":4}]""" else """[{"id":4,"theme_name":"Fresh","l1":1}]"""
                else -> null
            }
        }
        prefs.edit().putBoolean("show_welcome", false).commit()
    }

    @After
    fun tearDown() = server.close()

    private fun waitFor(what: String, condition: () -> Boolean) = waitFor({ what }, condition)

    private fun waitFor(what: () -> String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for ${what()}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Main from its start, once it knows the test's server and the last-ID check has ended. */
    private fun start(): Main {
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        waitFor("the servers and the last-ID check") {
            Servers.getHttpsBaseUrl() == "https://${server.host}" && main.findViewById<View>(R.id.spin_kit).visibility == View.INVISIBLE
        }
        return main
    }

    private fun RecyclerView.laidOut(): RecyclerView {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return this
    }

    private fun grid(main: Main) = main.findViewById<RecyclerView>(R.id.in_category_list).laidOut()

    /** The titles in the open grid. */
    private fun titles(main: Main): List<String> {
        val grid = main.findViewById<RecyclerView?>(R.id.in_category_list)?.laidOut() ?: return emptyList()
        return (0 until grid.adapter!!.itemCount).map {
            grid.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.in_category_title)?.text.toString()
        }
    }

    /** The grid comes to show these items (its fetch runs on another thread). */
    private fun assertShows(main: Main, vararg expected: String) {
        waitFor({ "the grid to show ${expected.toList()}, it shows ${titles(main)}" }) { titles(main) == expected.toList() }
    }

    private fun tapItem(main: Main, position: Int) {
        grid(main).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The preview card on the pager's current page (laid out once: a new layout would recycle it). */
    private fun card(main: Main): View {
        val pager = main.findViewById<ViewPager2>(R.id.wallpaper_pager)
        val list = (pager.getChildAt(0) as RecyclerView).let { if (it.width == 0) it.laidOut() else it }
        return list.findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
    }

    /** The files the live preview reads, as a finished download leaves them. */
    private fun downloaded(vararg names: String) = names.forEach {
        File(app.filesDir, "parallax").apply { mkdirs() }.resolve(it).writeBytes(byteArrayOf(1))
    }

    @Test
    fun aCategoryAColourAndNewWallpapersShowTheirItemsFromTheServer() {
        val main = start()
        main.findViewById<RecyclerView>(R.id.cat_recycler).laidOut().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertShows(main, "Blue Sky", "Red Moon")

        val menu = main.findViewById<ExpandableListView>(ViewIds.menuList)
        main.onChildClick(menu, menu, main.colorSectionId, 5, 5L) // Select by Color: Blue
        assertShows(main, "Ocean")
        menu.performItemClick(menu, 4, 4L) // New Wallpapers (after Stop Ads!, RingTones, My Videos, My Wallpapers)
        assertShows(main, "Fresh")
        assertEquals(main.getString(R.string.new_wallpapers), main.findViewById<TextView>(ViewIds.toolbarTitle).text.toString())
    }

    @Test
    fun anItemOpensItsPreviewWhoseFilesComeThroughTheBannerThenTheLiveView() {
        val main = start()
        main.findViewById<RecyclerView>(R.id.cat_recycler).laidOut().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertShows(main, "Blue Sky", "Red Moon")
        tapItem(main, 1)
        assertEquals(1, main.findViewById<ViewPager2>(R.id.wallpaper_pager).currentItem)
        assertEquals("Red Moon", card(main).findViewById<TextView>(R.id.theme_title).text.toString())

        // Its layer is not here yet: the tap fetches it, and the banner follows (no image host runs).
        card(main).performClick()
        val status = main.findViewById<TextView>(ViewIds.downloadStatus)
        assertEquals(main.getString(R.string.downloading), status.text.toString())
        waitFor("the failed download") { status.text.toString() == main.getString(R.string.downloading_failed) }

        downloaded("red_moon_back.webp")
        card(main).performClick()
        assertTrue(card(main).findViewById<android.view.ViewGroup>(R.id.preview_container).getChildAt(0) is GLPreviewView)
    }

    @Test
    fun backStepsFromThePreviewToItsGridAndFromHomeOut() {
        val main = start()
        val title = main.findViewById<TextView>(ViewIds.toolbarTitle)
        main.findViewById<RecyclerView>(R.id.cat_recycler).laidOut().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertShows(main, "Blue Sky", "Red Moon")
        val category = title.text.toString()
        tapItem(main, 1)
        fun back() = main.onBackPressed().also { shadowOf(Looper.getMainLooper()).idle() } // as the system does for the Back key
        back()
        assertEquals(category, title.text.toString())
        assertShows(main, "Blue Sky", "Red Moon")

        // The clean row brings back the home screen, the bottom of the back stack: Back there goes
        // out, through the rate prompt, which on its first day only starts the day.
        val menu = main.findViewById<ExpandableListView>(ViewIds.menuList)
        main.onGroupClick(menu, menu, 8, 8L) // Live Wallpaper not working?
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_positive).performClick()
        waitFor("the home screen") { main.findViewById<View?>(R.id.cat_recycler) != null }
        back()
        assertTrue(main.isFinishing)
    }

    @Test
    fun myWallpapersRemovesAnItemAndThePreviewsSaveToggleBringsItBack() {
        prefs.edit().putString("My Wallpapers", """[{"first":"","second":{"id":1,"theme_name":"Blue Sky","l1":1}},{"first":"","second":{"id":2,"theme_name":"Red Moon","l1":1}}]""").commit()
        val main = start()
        val menu = main.findViewById<ExpandableListView>(ViewIds.menuList)
        menu.performItemClick(menu, 3, 3L) // My Wallpapers
        assertShows(main, "Blue Sky", "Red Moon")

        grid(main).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_positive).performClick()
        assertShows(main, "Red Moon")
        assertTrue(prefs.getString("My Wallpapers", "")!!.contains("removed--"))

        main.onCategorySelected(mirilor.com.grubl.live.wallpapers3d.data.CatItem("Space", "", "Space", "", 0))
        assertShows(main, "Blue Sky", "Red Moon")
        tapItem(main, 0)
        downloaded("blue_sky_back.webp")
        card(main).performClick() // the live preview comes up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        card(main).performClick() // and the next tap saves it
        menu.performItemClick(menu, 3, 3L)
        assertShows(main, "Blue Sky", "Red Moon")
    }
}
