/*
 * Exercises interstitial pacing and the native ad placed in the wallpaper grid, both driven
 * through Main after setAdShowing(true). Each test starts Main with preferences set to skip the
 * welcome and login screens. The pacing test moves the stored "lastAd" time back instead of
 * waiting. It detects an interstitial as a newly shown dialog whose view tree holds the text "Ad".
 * The grid test waits for the category's items, lays the RecyclerView out at a fixed width, and
 * checks which adapter position holds a NativeAdView.
 */
package mirilor.com.grubl.live.wallpapers3d

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAdView
import com.telriro.premiumhelper.PremiumHelper
import mirilor.com.grubl.live.wallpapers3d.data.CatItem
import mirilor.com.grubl.live.wallpapers3d.data.ColorItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * A getter, so each use fetches the default preferences again.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun start(): Main {
        prefs.edit().putBoolean("show_welcome", false).putBoolean("show_double_mode_info", true)
            .putBoolean("pref_show_login", false).commit()
        return Robolectric.buildActivity(Main::class.java).setup().get().also { idle() }
    }

    /**
     * Searches the view tree depth first, true on the first TextView whose text matches exactly.
     */
    private fun View.hasText(text: String): Boolean =
        (this is TextView && this.text.toString() == text) ||
            (this is ViewGroup && (0 until childCount).any { getChildAt(it).hasText(text) })

    /** Opens a colour (an interstitial may come with it) and tells whether the placeholder ad showed; closes it. */
    private fun openColourShowsAnAd(main: Main): Boolean {
        // Counts the dialogs already shown, so only those opened by this colour pick are
        // inspected.
        val before = ShadowDialog.getShownDialogs().size
        main.onColorSelected(ColorItem("Blue", "Blue", 0))
        idle()
        // The ad dialog is dismissed before returning, so the next pick starts with no
        // interstitial open.
        val ad = ShadowDialog.getShownDialogs().drop(before).firstOrNull { it.window!!.decorView.hasText("Ad") } as Dialog?
        ad?.dismiss()
        idle()
        return ad != null
    }

    /**
     * Puts the last-ad time ms in the past, so the next pick is judged as if that much time had
     * gone by.
     */
    private fun lastAdAgo(ms: Long) = prefs.edit().putLong("lastAd", System.currentTimeMillis() - ms).commit()

    @Test
    fun interstitialsKeepTheirPace() {
        val main = start()
        main.setAdShowing(true)
        // A function reference, so each call reads the repository's current list size.
        val adsListed = PremiumHelper.getInstance().getDebugRepository()::adsList
        val listedBefore = adsListed().size
        assertTrue(openColourShowsAnAd(main))   // none shown before
        assertEquals(listedBefore + 1, adsListed().size) // the debug panel lists it
        assertFalse(openColourShowsAnAd(main))  // less than 30 s since the last one
        // Each round puts the last ad 31 s back, just past the 30 s gap. With the first ad, these
        // four make five ads in the window.
        repeat(4) {
            lastAdAgo(31_000)
            assertTrue(openColourShowsAnAd(main))
        }
        lastAdAgo(31_000)
        assertFalse(openColourShowsAnAd(main))  // five in this window already
        lastAdAgo(21 * 60_000)
        assertTrue(openColourShowsAnAd(main))   // 20 minutes without ads start a new window
    }

    @Test
    fun aNativeAdStandsInTheGridAfterMainsIntervalOfRows() {
        val main = start()
        main.setAdShowing(true)
        main.onCategorySelected(CatItem("New Wallpapers", "", "New Wallpapers", "", 0))
        main.supportFragmentManager.executePendingTransactions()
        val grid = main.findViewById<RecyclerView>(R.id.in_category_list)
        // The adapter fills from a fetch off the main thread. 8 is the 7 wallpapers plus the ad
        // cell.
        waitFor("the grid") { (grid.adapter?.itemCount ?: 0) >= 8 }
        // An explicit measure and layout is needed before findViewHolderForAdapterPosition can
        // return holders. The AT_MOST height gives the rows room to be laid out.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        grid.layout(0, 0, 1080, grid.measuredHeight)
        // 7 released wallpapers in 3 columns with an ad after every 2 rows (Main's adRowInterval): the 7th cell is the ad.
        assertEquals(2, main.adRowInterval)
        assertEquals(8, grid.adapter!!.itemCount)
        // Worked example: with 3 columns and adRowInterval 2, positions 0–5 fill two rows, so
        // position 6 is the ad and position 5 is still a wallpaper.
        assertTrue(grid.findViewHolderForAdapterPosition(6)!!.itemView is NativeAdView)
        assertFalse(grid.findViewHolderForAdapterPosition(5)!!.itemView is NativeAdView)
    }
}
