/*
 * Opens Main with preferences set to skip the welcome, login and double-mode prompts. It then
 * exercises single menu rows through clickRow, checking the dialogs they raise and the preferences
 * they write. Dialogs are found with ShadowDialog.getLatestDialog and their buttons pressed by id,
 * each press followed by idle() so the result applies before the assertions. Remote Config values
 * are cleared after every test. The rating tests swap Main's reviewManager for Play's
 * FakeReviewManager so the review flow can complete.
 */
package mirilor.com.grubl.live.wallpapers3d

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.play.core.review.testing.FakeReviewManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import mirilor.com.grubl.live.wallpapers3d.fragments.categories.Categories
import mirilor.com.grubl.live.wallpapers3d.settings.SettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The menu's Settings, Rate, "Live Wallpaper not working?" and About rows. */
@RunWith(RobolectricTestRunner::class)
class MenuRowsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        prefs.edit().putBoolean("show_welcome", false).putBoolean("show_double_mode_info", true).putBoolean("pref_show_login", false).commit()
    }

    @After
    fun tearDown() = FirebaseRemoteConfig.setRemoteValues(emptyMap())

    private fun startMain(): Main = Robolectric.buildActivity(Main::class.java).setup().get().also { idle() }

    private fun Dialog.title() = findViewById<TextView>(R.id.dialog_title).text.toString()

    private fun Dialog.click(button: Int) {
        findViewById<TextView>(button).performClick()
        idle()
    }

    @Test
    fun theRateRowsFiveStarsLeadToTheReviewFlow() {
        val main = startMain()
        // The real manager runs here and finds no Play Store: the request fails and is dropped.
        clickRow(main, "Rate GRUBL")
        ShadowDialog.getLatestDialog().apply { assertEquals(main.getString(R.string.rate_title), title()) }.click(R.id.dialog_positive)
        // show_rate stays true, because the real review flow failed.
        assertTrue(prefs.getBoolean("show_rate", true))

        // FakeReviewManager completes the flow, so the same dialog's positive button now clears
        // show_rate.
        main.reviewManager = FakeReviewManager(main)
        clickRow(main, "Rate GRUBL")
        ShadowDialog.getLatestDialog().click(R.id.dialog_positive)
        // The flow completed: the prompt is not offered again, and no token is given for it.
        assertFalse(prefs.getBoolean("show_rate", true))
        // 2 is the count a fresh start holds. The shop test below ends at 3 after its one token.
        assertEquals(2, prefs.getInt("tokens_now", 0))
    }

    @Test
    fun theAboutRowShowsTheAppsNameAndVersion() {
        val main = startMain()
        clickRow(main, "About")
        assertEquals("GRUBL 4D Live Wallpapers 1.0", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_message).text.toString())
    }

    @Test
    fun rateForATokenFromTheShopGivesOneToken() {
        // Set before Main starts, so the values are in place when the Stop Ads! row builds its
        // dialog.
        FirebaseRemoteConfig.setRemoteValues(mapOf("shopIsDialog" to "true", "r_f_t" to "true")) // the console's values
        val main = startMain()
        main.reviewManager = FakeReviewManager(main)
        clickRow(main, "Stop Ads!")
        ShadowDialog.getLatestDialog().findViewById<View>(ViewIds.rateTokenLayout).performClick()
        idle()
        // Worked example: the starting 2 plus one token for the completed rating gives 3.
        assertEquals(3, prefs.getInt("tokens_now", 0))
    }

    @Test
    fun theCleanRowRemovesTheOldWallpaperFilesAndReturnsHome() {
        // Creates a one-line file under filesDir, making its folder first.
        fun file(dir: String, name: String) = File(File(app.filesDir, dir).apply { mkdirs() }, name).apply { writeText("x") }
        // png files too, which the check for old files counts
        val old = listOf(file("parallax", "sea.back"), file("pixel4d", "sea.frontMsk"), file("parallax", "sea.png"), file("pixel4d", "sea.png"))
        // A current layer file in the name_layer.webp form, which the clean-up must keep.
        val current = file("parallax", "sea_back.webp")
        val main = startMain()
        clickRow(main, "Live Wallpaper not working?")
        ShadowDialog.getLatestDialog().apply { assertEquals(main.getString(R.string.clean_title), title()) }.click(R.id.dialog_positive)
        // The wait ends only when Categories is the main fragment and all four old files are gone.
        waitFor("the clean-up and the home screen") { main.supportFragmentManager.findFragmentById(R.id.main_container) is Categories && old.none { it.exists() } }
        assertTrue(current.exists())
    }

    private fun openSettings(main: Main): View {
        clickRow(main, "Settings")
        // requireView throws unless the fragment's view exists by now.
        return (main.supportFragmentManager.findFragmentById(R.id.main_container) as SettingsFragment).requireView()
    }

    @Test
    fun theSettingsRowOpensTheScreenWhoseOptionsWriteWhatThePreviewReads() {
        val main = startMain()
        val view = openSettings(main)
        assertEquals(main.getString(R.string.settings), main.findViewById<TextView>(ViewIds.toolbarTitle).text.toString())
        assertEquals(main.getString(R.string.disconnected), view.findViewById<TextView>(ViewIds.signInText).text.toString())

        view.findViewById<View>(R.id.quality_low).performClick()
        view.findViewById<View>(R.id.fx_translate).performClick()
        view.findViewById<View>(R.id.fx_none).performClick()
        view.findViewById<View>(R.id.energy_switch).performClick()
        view.findViewById<View>(R.id.double_mode_switch).performClick()
        // quality_low writes 0 (the default read here is 2). The two effect groups store the
        // clicked button's view id itself.
        assertEquals(0, prefs.getInt("quality", 2))
        assertEquals(R.id.fx_translate, prefs.getInt("parallax_effect", 0))
        assertEquals(R.id.fx_none, prefs.getInt("anim_type", 0))
        assertTrue(prefs.getBoolean("energy", false))
        // The double-mode switch sets pref_mode to 1.
        assertEquals(1, prefs.getInt("pref_mode", 0))

        // The testers' switch joins and leaves the devs push topic.
        view.findViewById<View>(R.id.devs_switch).performClick()
        assertTrue("devs" in FirebaseMessaging.getInstance().topics)
        view.findViewById<View>(R.id.devs_switch).performClick()
        assertFalse("devs" in FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun leavingTheSettingsByBackAsksForARatingAtMostOnceADayAndOnceARun() {
        val main = startMain()
        // Each visit opens Settings, presses Back and returns how many dialogs leaving showed.
        fun dialogsAfterVisit(): Int {
            openSettings(main)
            val before = ShadowDialog.getShownDialogs().size
            main.onBackPressed() // as the system does for the Back key
            idle()
            // Back from Settings restores the app name as the toolbar title.
            assertEquals(main.getString(R.string.app_name), main.findViewById<TextView>(ViewIds.toolbarTitle).text.toString())
            return ShadowDialog.getShownDialogs().size - before
        }
        // The first time only starts the day.
        assertEquals(0, dialogsAfterVisit())
        // The first exit writes last_rate_shown instead of showing a dialog.
        assertTrue(prefs.getLong("last_rate_shown", 0L) > 0L)

        // Moves the last prompt two days back (2 × 86 400 000 ms), past the one-day limit, so the
        // next exit shows the dialog.
        prefs.edit().putLong("last_rate_shown", System.currentTimeMillis() - 2 * 86_400_000L).commit()
        assertEquals(1, dialogsAfterVisit())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_negative).performClick() // Later
        // Later resets last_rate_shown to the current time, within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getLong("last_rate_shown", 0L) < 60_000L)

        prefs.edit().putLong("last_rate_shown", System.currentTimeMillis() - 2 * 86_400_000L).commit()
        // The date is moved back again, yet no second dialog appears in the same run.
        assertEquals(0, dialogsAfterVisit()) // once a run
    }
}
