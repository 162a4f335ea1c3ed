package mirilor.com.grubl.live.wallpapers3d

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdNetwork
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LiveWallpaperShadow::class]) // a saved or unlocked wallpaper is set (issue 8)
class UnlockTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(): Main {
        prefs.edit().putBoolean("show_welcome", false).putBoolean("show_rewarded", true).commit()
        return Robolectric.buildActivity(Main::class.java).setup().get().also { idle() }
    }

    private fun clickInDialog(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        idle()
    }

    private fun saved() = prefs.getString("My Wallpapers", "")!!

    @After
    fun fill() {
        AdNetwork.fill = true
    }

    @Test
    fun aRewardedAdUnlocksAPaidItem() {
        val main = start()
        main.onItemSelected(CategoryItem(id = 3, theme_name = "Red Moon", tokens = 1))
        clickInDialog(ViewIds.okButton)            // watch an ad: the placeholder ad shows
        assertFalse(saved().contains("Red Moon"))
        ShadowDialog.getLatestDialog().dismiss()   // its Close button
        idle()
        assertTrue(saved().contains("Red Moon"))
        assertEquals("2", main.findViewById<TextView>(ViewIds.tokensCount).text.toString())
    }

    @Test
    fun tokensUnlockAnItemAndNoAdMeansNothingIsGranted() {
        val main = start()
        main.onItemSelected(CategoryItem(id = 4, theme_name = "Gold Sand", tokens = 1))
        clickInDialog(ViewIds.tokensButton)        // use a token
        assertTrue(saved().contains("Gold Sand"))
        assertEquals(1, prefs.getInt("tokens_now", -1))

        AdNetwork.fill = false
        main.onItemSelected(CategoryItem(id = 5, theme_name = "Ice Cave", tokens = 1))
        clickInDialog(ViewIds.okButton)            // the ad is there from the start
        ShadowDialog.getLatestDialog().dismiss(); idle()
        main.onItemSelected(CategoryItem(id = 6, theme_name = "Dust", tokens = 1))
        clickInDialog(ViewIds.okButton)            // no ad loaded any more: nothing granted
        assertFalse(saved().contains("Dust"))
    }
}
