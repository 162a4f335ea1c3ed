/*
 * Follows a chosen wallpaper from Main to the system. It covers unlocking or saving an item, the
 * double-mode promo with separate home and lock-screen themes, picking a gallery video, and the
 * GrublWallpaper engine drawing what was stored. Main and the engine share themes only through
 * preferences: Main writes current_theme, and in double mode current_theme_2 for the lock screen,
 * as Gson JSON, which the engine reads back into its renderer. WallpaperShadow holds whether ours
 * is active (info), whether the lock screen has its own (lockId), and which screens were cleared.
 * It is reset after every test.
 */
package mirilor.com.grubl.live.wallpapers3d

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.service.wallpaper.WallpaperService
import android.view.View
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import mirilor.com.grubl.live.wallpapers3d.data.CatItem
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import render.Photo3DRenderer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperShadow::class])
class SetWallpaperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @After
    fun noWallpaper() = WallpaperShadow.reset()

    private fun start(): Main {
        prefs.edit().putBoolean("show_welcome", false).commit()
        val main = Robolectric.buildActivity(Main::class.java).setup().get().also { idle() }
        // Drains activities started during start-up, so later nextStartedActivity checks see only
        // the test's own intents.
        while (shadowOf(main).nextStartedActivity != null) Unit
        return main
    }

    private fun clickInDialog(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Reads a stored theme back with Gson, for comparison with the item that was selected.
     */
    private fun theme(key: String) = Gson().fromJson(prefs.getString(key, null), CategoryItem::class.java)

    /**
     * Stores the items as My Wallpapers in pair form, with an empty first element.
     */
    private fun save(vararg items: CategoryItem) =
        prefs.edit().putString("My Wallpapers", Gson().toJson(items.map { Pair("", it) })).commit()

    private fun assertTheChooserOpensForGrublWallpaper(main: Main) {
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.action)
        // The chooser intent must name GrublWallpaper's component, read with the typed
        // getParcelableExtra.
        assertEquals(ComponentName(app, GrublWallpaper::class.java),
            chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java))
    }

    /** Our wallpaper as the system knows it, from the manifest's service and its wallpaper resource. */
    private fun ours() = WallpaperInfo(app, app.packageManager
        .queryIntentServices(Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).single())

    @Test
    fun anUnlockedWallpaperAndThenASavedOneReachTheChooserWithTheirTheme() {
        val main = start()
        val moon = CategoryItem(id = 3, theme_name = "Red Moon", l1 = 1, tokens = 1)
        // The item costs a token and is not saved, so selecting it first asks for an unlock.
        main.onItemSelected(moon)
        clickInDialog(ViewIds.okButton)            // watch an ad
        ShadowDialog.getLatestDialog().dismiss()   // its Close button: unlocked, and set
        idle()
        assertTheChooserOpensForGrublWallpaper(main)
        // The unlocked item becomes current_theme on the way to the chooser.
        assertEquals(moon, theme("current_theme"))

        // Saved now: the preview hands it on again, and it is set without an unlock.
        val sky = CategoryItem(id = 1, theme_name = "Blue Sky", l1 = 1, tokens = 1)
        save(moon, sky)
        main.onItemSelected(sky)
        assertTheChooserOpensForGrublWallpaper(main)
        assertEquals(sky, theme("current_theme"))

        // Once ours shows, the prompt stores the theme, which it then draws.
        WallpaperShadow.info = ours()
        main.onItemSelected(moon)
        // With ours active, the positive button stores the theme and starts no chooser.
        clickInDialog(R.id.dialog_positive)
        assertEquals(moon, theme("current_theme"))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun thePromoTurnsOnDoubleModeWhereAWallpaperGoesToTheHomeOrTheLockScreen() {
        val main = start()
        clickInDialog(R.id.dialog_positive)        // the promo at start: Try it
        clickInDialog(R.id.dialog_positive)        // how it works: Got it
        assertEquals(1, prefs.getInt("pref_mode", 0))
        // Read with default false, so true means the flag was written.
        assertEquals(true, prefs.getBoolean("show_double_mode_info", false))

        val sky = CategoryItem(id = 1, theme_name = "Blue Sky", l1 = 1)
        val moon = CategoryItem(id = 2, theme_name = "Red Moon", l1 = 1)
        save(sky, moon)
        main.onItemSelected(sky)                   // ours is not set: its dialog leads to the chooser
        // No chooser yet: the dialog must be answered first.
        assertNull(shadowOf(main).peekNextStartedActivity())
        clickInDialog(R.id.dialog_positive)
        assertTheChooserOpensForGrublWallpaper(main)
        assertEquals(sky, theme("current_theme"))

        WallpaperShadow.info = ours()              // ours on both screens: each button stores its screen's theme
        main.onItemSelected(moon)
        clickInDialog(R.id.dialog_negative)        // Lock screen
        // The lock-screen button writes only current_theme_2, so the home theme stays Blue Sky.
        assertEquals(listOf(sky, moon), listOf(theme("current_theme"), theme("current_theme_2")))
        main.onItemSelected(moon)
        clickInDialog(R.id.dialog_positive)        // Home screen
        assertEquals(moon, theme("current_theme"))
        assertNull(shadowOf(main).nextStartedActivity)

        WallpaperShadow.lockId = 5                 // the lock screen has its own: both go, and the chooser again
        main.onItemSelected(sky)
        clickInDialog(R.id.dialog_positive)
        assertTheChooserOpensForGrublWallpaper(main)
        // Waits for both screens, then checks that home (FLAG_SYSTEM) was cleared before the lock
        // screen.
        waitFor("both screens cleared") { WallpaperShadow.cleared.size >= 2 }
        assertEquals(listOf(WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK), WallpaperShadow.cleared)
    }

    @Test
    fun aPickedVideoIsSetOnceTheAppMayReadVideos() {
        val main = start()
        main.onCatItemSelected(CatItem("My Videos", "", "My Videos", "", 0))
        val pick = shadowOf(main).nextStartedActivityForResult
        // The pick is started for a result with ACTION_PICK and its request code.
        assertEquals(Intent.ACTION_PICK to 1970, pick.intent.action to pick.requestCode)

        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        // A cancelled result leaves no pending path.
        assertNull(main.pendingVideoPath)          // nothing picked, nothing pending

        val video = "content://media/external/video/media/7"
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(video)))
        // For a picked URI, Main asks for READ_MEDIA_VIDEO and stores no theme until it is
        // granted.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_VIDEO), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        assertNull(prefs.getString("current_theme", null))

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        // The grant goes to the shadow app first, then the callback is delivered with the
        // permission request's code.
        main.onRequestPermissionsResult(1971, arrayOf(Manifest.permission.READ_MEDIA_VIDEO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTheChooserOpensForGrublWallpaper(main)
        // A picked video is stored with id -100 and its content URI as src.
        assertEquals(-100 to video, theme("current_theme").let { it.id to it.src })
    }

    @Test
    fun theEngineDrawsTheStoredThemeAndInDoubleModeTheLockScreensWhileLocked() {
        val sky = CategoryItem(id = 1, theme_name = "Blue Sky", l1 = 1)
        val loop = CategoryItem(id = 2, theme_name = "Red Moon", l1 = 4, type = 3)
        prefs.edit().putInt("pref_mode", 1).putString("current_theme", Gson().toJson(sky))
            .putString("current_theme_2", Gson().toJson(loop)).commit()
        // onCreateEngine is called directly on a created service. The cast gives access to the
        // renderer.
        val engine = Robolectric.buildService(GrublWallpaper::class.java).create().get().onCreateEngine() as GrublWallpaper.GrublEngine
        // Reads the renderer's private fields item and assetName by reflection, so renaming them
        // breaks this test.
        fun drawn(name: String) = engine.renderer!!.let { r -> r.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(r) }

        // onCreate with the engine's own holder builds the renderer for the home theme.
        engine.onCreate(engine.surfaceHolder)
        assertEquals(sky, drawn("item"))
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        engine.onVisibilityChanged(true)
        // With the keyguard locked and pref_mode 1, becoming visible switches to the lock-screen
        // theme. Its type-3 item is drawn from the loop named after the theme, lower-cased, with
        // an .mp4 suffix.
        assertEquals(listOf(loop, "red_moon.mp4"), listOf(drawn("item"), drawn("assetName")))
        keyguard.setKeyguardLocked(false)
        // ACTION_USER_PRESENT is broadcast after unlocking, and after idle() the home theme is
        // drawn again.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        idle()
        assertEquals(sky, drawn("item"))

        // A gallery video is the renderer's loop, read from its URI.
        val video = "content://media/external/video/media/7"
        prefs.edit().putInt("pref_mode", 0).putString("current_theme", Gson().toJson(CategoryItem(id = -100, src = video))).commit()
        engine.onVisibilityChanged(true)
        // An item with id -100 and only a src becomes an l1 4, type 3 loop whose asset is the URI
        // itself.
        assertEquals(listOf(4, 3, video), (drawn("item") as CategoryItem).let { listOf(it.l1, it.type, drawn("assetName")) })

        // A 3D photo from the gallery is drawn by the 3D preview's renderer, at the depth it was set with.
        prefs.edit().putString("current_theme", Gson().toJson(CategoryItem(id = -200, theme_name = "beach.jpg", src = "content://media/external/images/media/3", parallax = 0.8))).commit()
        engine.onVisibilityChanged(true)
        // An id -200 item replaces the renderer with Photo3DRenderer.PhotoRenderer.
        val photo = engine.renderer as Photo3DRenderer.PhotoRenderer
        // depthLevel is a private () -> Float. Invoking it must give the item's parallax of 0.8 as
        // a Float.
        assertEquals(0.8f, (photo.javaClass.getDeclaredField("depthLevel").apply { isAccessible = true }.get(photo) as () -> Float)())
        engine.onDestroy()
    }
}
