/*
 * Covers Main's start: the first-run welcome and setup screens, the menu, category and colour
 * lists that follow, and the "Best of the week" featured row filled from the server. It also
 * covers the newest-ID check kept in preferences. Native graphics mode lets views draw real
 * bitmaps, so tile colours can be read as pixels and a picture of the home screen written to
 * target/main.png. Several tests race background work against the main looper, pausing Glide or
 * holding the looper so an in-between state can be seen before it finishes.
 */
package mirilor.com.grubl.live.wallpapers3d

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import backend.Placeholders
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.fragments.categories.Categories
import mirilor.com.grubl.live.wallpapers3d.fragments.categories.FeaturedItemRecyclerViewAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainStartTest {

    private fun RecyclerView.clickAt(position: Int) {
        // Only the width is fixed. The height is AT_MOST 1920, and layout then uses the measured
        // height.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** Starts Main past its welcome, on the home screen. */
    private fun startAtHome(): Main {
        // With the welcome skipped, Main opens straight on the home screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("show_welcome", false).commit()
        return Robolectric.buildActivity(Main::class.java).setup().get()
    }

    /** Waits until the "Best of the week" row holds the stand-in's list, and its images have loaded. */
    private fun awaitFeatured(main: Main): RecyclerView {
        val row = main.findViewById<RecyclerView>(R.id.featured_recycler)
        waitFor("the featured list") { (row.adapter?.itemCount ?: 0) > 0 }
        // A tile counts as loaded once its ImageView has a drawable. The childCount check keeps an
        // empty row from passing all() at once.
        waitFor("the featured images") { row.childCount > 0 && (0 until row.childCount).all { row.getChildAt(it).findViewById<ImageView>(R.id.f_item_iv).drawable != null } }
        return row
    }

    @Test
    fun firstStartLeadsThroughWelcomeAndSetupToTheMenuAndCategories() {
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        // Each click swaps the screen, so idle() runs before the next view is looked up.
        idle()
        main.findViewById<View>(R.id.welcome_start).performClick()
        idle()
        main.findViewById<View>(R.id.setup_done).performClick()
        idle()

        val menu = main.findViewById<ExpandableListView>(ViewIds.menuList)
        assertEquals(11, menu.expandableListAdapter.groupCount) // Stop Ads! first, then the ten rows
        val cats = main.findViewById<RecyclerView>(R.id.cat_recycler)
        assertEquals(19, cats.adapter!!.itemCount) // New Wallpapers, the 17 categories and My 3D Photos (AI Dreams is off)
        assertEquals(13, main.findViewById<RecyclerView>(R.id.color_recycler).adapter!!.itemCount)
        // The flag is read with default true, so false proves setup wrote it.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(main).getBoolean("show_welcome", true))
        awaitFeatured(main)

        val root = main.window.decorView
        // coerceAtLeast(1) keeps createBitmap from getting a zero size, which it rejects, if the
        // decor view has no size.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/main.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun theFeaturedRowFillsFromTheServerAndOpensItsItems() {
        val main = startAtHome()
        val row = awaitFeatured(main)
        // The five most added to My Wallpapers (Golden Forest first), the unreleased Orange Dunes left out;
        // the cache keeps them
        val items = (main.supportFragmentManager.findFragmentById(R.id.main_container) as Categories).getFeaturedItems()
        assertEquals(5, row.adapter!!.itemCount)
        assertEquals("Golden Forest", items[0].theme_name)
        assertTrue(items.none { it.theme_name == "Orange Dunes" })
        // The fetched list is also kept in preferences under the row's title.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("Best of the week", "")!!.contains("Golden Forest"))
        // A tap on an item opens it under the row's title
        row.clickAt(0)
        // Opening an item from the row titles the toolbar with week_best.
        assertEquals(main.getString(R.string.week_best), main.findViewById<TextView>(ViewIds.toolbarTitle).text.toString())
    }

    @Test
    fun theShownFeaturedListChangesOnlyOnTheUiThread() {
        val main = startAtHome()
        awaitFeatured(main)
        val categories = main.supportFragmentManager.findFragmentById(R.id.main_container) as Categories
        // The list object the row shows is kept, so later changes to it can be watched in place.
        val items = categories.getFeaturedItems()
        // Asked again with the unreleased ones, Orange Dunes comes first; while the UI thread waits,
        // the list the row shows stays as it is
        val looper = shadowOf(Looper.getMainLooper())
        idle()
        // With true, the result also includes the unreleased Orange Dunes, which then leads the
        // list.
        categories.getFeatured(main.packageName, "YOUR_API_KEY", true)
        // The main looper is paused, so only queued tasks that are run on purpose advance.
        looper.runOneTask() // only its start, which hands the fetch to another thread
        val end = System.currentTimeMillis() + 20_000
        // Sleeps while the looper has nothing queued, the first item is unchanged and under 20 s
        // have passed. This gives the background fetch time to finish.
        while (looper.isIdle && items.getOrNull(0)?.theme_name == "Golden Forest" && System.currentTimeMillis() < end) Thread.sleep(5)
        // The first item is still the old one, because the new list waits for a main-thread task.
        assertEquals("Golden Forest", items[0].theme_name)
        // Once that task runs, the same list object holds the new order.
        waitFor("the new list") { items.getOrNull(0)?.theme_name == "Orange Dunes" }
    }

    /** The colour a featured tile shows, or null while it shows none. */
    private fun FeaturedItemRecyclerViewAdapter.ViewHolder.colour() =
        (imageView.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)?.and(0xFFFFFF)

    @Test
    fun aReusedFeaturedTileShowsOnlyItsOwnItem() {
        val main = startAtHome()
        val row = awaitFeatured(main)
        // Golden Forest's picture is cached; the others come from the server
        File(main.filesDir, "pixel4d").apply { mkdirs() }.resolve("golden_forest_big.webp").writeBytes(Placeholders.solidWebp(540, 960, GOLDEN))
        // toList copies the items, so later refreshes of the row's list don't change what this
        // adapter binds.
        val items = (main.supportFragmentManager.findFragmentById(R.id.main_container) as Categories).getFeaturedItems().toList()
        // A tile of the row's own kind (the row itself is built anew when the second fetch ends)
        val adapter = FeaturedItemRecyclerViewAdapter(main, "Best of the week", "", items, Servers.getHttpsBaseUrl(), null)
        // The row is passed only as the parent for inflation. The tile is never added to it.
        val tile = adapter.onCreateViewHolder(row, 0)

        // Reused for the cached item while Green Valley's picture still waits (Glide holds it)
        Glide.with(main.applicationContext).pauseRequests() // the adapter's Glide
        adapter.onBindViewHolder(tile, 3)
        adapter.onBindViewHolder(tile, 0)
        waitFor("the cached picture") { tile.colour() == GOLDEN }
        Glide.with(main.applicationContext).resumeRequests()
        // DrawableImageViewTarget reads the request Glide stored on the ImageView, which is the
        // one left by the last bind.
        val request = DrawableImageViewTarget(tile.imageView).request
        // Passes when no request is left, or the left one has completed or been cleared, so the
        // final colour is settled.
        waitFor("the tile's server picture, if any") { request == null || request.isComplete || request.isCleared }
        idle()
        assertEquals(GOLDEN, tile.colour())

        // Reused for Blue Nebula while the cached picture is still on its way to the UI thread
        val stream = tile.previewStream
        adapter.onBindViewHolder(tile, 0)
        val end = System.currentTimeMillis() + 20_000
        // its file read (the new stream closed), and a moment for the picture to be queued for the UI thread
        while (tile.previewStream.let { it === stream || it!!.channel.isOpen } && System.currentTimeMillis() < end) Thread.sleep(5)
        Thread.sleep(100)
        // Rebinding to Blue Nebula now must keep the already queued Golden Forest picture from
        // reaching the tile.
        adapter.onBindViewHolder(tile, 1)
        waitFor("Blue Nebula's picture") { tile.colour() == BLUE }
        idle()
        // After idle() runs any remaining main-thread work, the tile still shows Blue Nebula.
        assertEquals(BLUE, tile.colour())
    }

    @Test
    fun theNewestIdFromTheServerIsStoredWhenItIsNewer() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // Starts with a stored ID of 3, so the check finds a newer one. The wait ends once the
        // value changes.
        prefs.edit().putBoolean("show_welcome", false).putLong("last_id_from_server", 3L).commit()
        Robolectric.buildActivity(Main::class.java).setup()
        waitFor("the last-ID check") { prefs.getLong("last_id_from_server", 0L) != 3L }
        assertEquals(7L, prefs.getLong("last_id_from_server", 0L)) // the newest released wallpaper
    }

    private companion object {
        const val GOLDEN = 0xC9A227 // Golden Forest's colour at the stand-in
        const val BLUE = 0x1E4FD8 // Blue Nebula's
    }
}
