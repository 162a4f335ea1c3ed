package mirilor.com.grubl.live.wallpapers3d

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import mirilor.com.grubl.live.wallpapers3d.fragments.categories.Categories
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainStartTest {

    private fun RecyclerView.clickAt(position: Int) {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /** Waits until the "Best of the week" row holds the stand-in's list, and its images have loaded. */
    private fun awaitFeatured(main: Main): RecyclerView {
        val row = main.findViewById<RecyclerView>(R.id.featured_recycler)
        waitFor("the featured list") { (row.adapter?.itemCount ?: 0) > 0 }
        waitFor("the featured images") { row.childCount > 0 && (0 until row.childCount).all { row.getChildAt(it).findViewById<ImageView>(R.id.f_item_iv).drawable != null } }
        return row
    }

    @Test
    fun firstStartLeadsThroughWelcomeAndSetupToTheMenuAndCategories() {
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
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
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(main).getBoolean("show_welcome", true))
        awaitFeatured(main)

        val root = main.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/main.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun theFeaturedRowFillsFromTheServerAndOpensItsItems() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("show_welcome", false).commit()
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        val row = awaitFeatured(main)
        // The five most added to My Wallpapers (Golden Forest first), the unreleased Orange Dunes left out;
        // the cache keeps them
        val items = (main.supportFragmentManager.findFragmentById(R.id.main_container) as Categories).getFeaturedItems()
        assertEquals(5, row.adapter!!.itemCount)
        assertEquals("Golden Forest", items[0].theme_name)
        assertTrue(items.none { it.theme_name == "Orange Dunes" })
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("Best of the week", "")!!.contains("Golden Forest"))
        // A tap on an item opens it under the row's title
        row.clickAt(0)
        assertEquals(main.getString(R.string.week_best), main.findViewById<TextView>(ViewIds.toolbarTitle).text.toString())
    }

    @Test
    fun theNewestIdFromTheServerIsStoredWhenItIsNewer() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        prefs.edit().putBoolean("show_welcome", false).putLong("last_id_from_server", 3L).commit()
        Robolectric.buildActivity(Main::class.java).setup()
        waitFor("the last-ID check") { prefs.getLong("last_id_from_server", 0L) != 3L }
        assertEquals(7L, prefs.getLong("last_id_from_server", 0L)) // the newest released wallpaper
    }
}
