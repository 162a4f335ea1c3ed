/*
 * Tests the depth-photo list reached from Main's home screen. Photos go into the gallery, the list
 * opens through the last home category, and the test waits for the scan's progress dialog to
 * close. A chosen photo then passes through Photo3DPreview and back to Main. Both tests end with
 * the same check: Main starts the live-wallpaper chooser for the package's GrublWallpaper
 * component. The second test sets pref_mode to 1 and calls applyThemeFromJson directly, to show
 * that the theme is stored at once while the chooser waits for the dialog's button.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.depthPhotos

import android.Manifest
import android.app.WallpaperManager
import android.content.ComponentName
import android.view.View
import android.widget.SeekBar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import mirilor.com.grubl.live.wallpapers3d.Main
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.ViewIds
import mirilor.com.grubl.live.wallpapers3d.WallpaperShadow
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.idle
import mirilor.com.grubl.live.wallpapers3d.photo3DPreview.Photo3DPreview
import mirilor.com.grubl.live.wallpapers3d.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [WallpaperShadow::class]) // no wallpaper set
class DepthPhotosListTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /** Main from its start, with the list opened from the home screen's "My 3D Photos" category. */
    private fun openList(): Pair<Main, RecyclerView> {
        prefs.edit().putBoolean("show_welcome", false).commit()
        // The write-storage permission is granted before Main is built, so the list opens with it
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        idle()
        val categories = main.findViewById<RecyclerView>(R.id.cat_recycler)
        // The last home category is taken to be My 3D Photos.
        categories.clickAt(categories.adapter!!.itemCount - 1)
        // Runs the pending fragment transaction now, so R.id.list exists for the findViewById
        // below.
        main.supportFragmentManager.executePendingTransactions()
        // Drains every activity Main has started so far, so later nextStartedActivity and peek
        // calls see only what the list starts.
        while (shadowOf(main).nextStartedActivity != null) Unit
        return main to main.findViewById(R.id.list)
    }

    private fun RecyclerView.clickAt(position: Int) {
        // Nothing lays out the list here, so it is measured at 1080 wide and up to 1920 high and
        // then laid out. That pass creates view holders for the visible rows.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun theDepthPhotoIsFoundPreviewedAndSetAsTheLiveWallpaper() {
        // Only the second photo carries depth. Its Uri is kept, and the list must show exactly one
        // item.
        val (_, depth) = DepthJpegs.putInGallery("plain.jpg" to DepthJpegs.plain(), "depth.jpg" to DepthJpegs.google(DepthJpegs.depthPng(64), "RangeInverse"))
        val (main, list) = openList()
        val fragment = main.supportFragmentManager.findFragmentById(R.id.main_container) as DepthPhotosList
        // isShowing == false needs a dialog that has been dismissed; a null dialog gives null, not
        // false, so the wait goes on.
        waitFor("the scan") { fragment.progressDialog?.isShowing == false }
        assertEquals(1, list.adapter!!.itemCount)

        list.clickAt(0)
        waitFor("the 3D preview") { shadowOf(main).peekNextStartedActivityForResult() != null }
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Photo3DPreview::class.java.name, request.intent.component!!.className)
        // The preview receives the photo as Gson JSON in photo_preview. Its theme_name and src
        // must be the file name and the gallery Uri.
        val photo = Gson().fromJson(request.intent.getStringExtra("photo_preview"), CategoryItem::class.java)
        assertEquals("depth.jpg" to depth.toString(), photo.theme_name to photo.src)

        val preview = Robolectric.buildActivity(Photo3DPreview::class.java, request.intent).setup().get()
        assertNotNull(preview.findViewById<SeekBar>(ViewIds.depthSeekBar))
        preview.findViewById<View>(ViewIds.doneButton).performClick()
        // The preview's result code and intent are handed to Main as the reply to its request.
        shadowOf(main).receiveResult(request.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)

        // current_theme must equal the preview's object extra exactly.
        assertEquals(shadowOf(preview).resultIntent.getStringExtra("object"), prefs.getString("current_theme", null))
        assertTheChooserOpensForGrublWallpaper(main)
    }

    @Test
    fun inDoubleModeTheThemeIsStoredAndTheDialogsButtonOpensTheChooser() {
        prefs.edit().putInt("pref_mode", 1).commit()
        val (main, _) = openList()
        (main.supportFragmentManager.findFragmentById(R.id.main_container) as DepthPhotosList).applyThemeFromJson("{\"id\":-200}")
        assertEquals("{\"id\":-200}", prefs.getString("current_theme", null))
        // In mode 1, nothing has started yet: the chooser waits for the dialog.
        assertNull(shadowOf(main).peekNextStartedActivity())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_positive).performClick()
        assertTheChooserOpensForGrublWallpaper(main)
    }

    private fun assertTheChooserOpensForGrublWallpaper(main: Main) {
        // nextStartedActivity removes the intent as it returns it, so each test checks the chooser
        // once.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.action)
        // The extra is read as a typed ComponentName and must name the package's GrublWallpaper
        // class.
        assertEquals(ComponentName(app.packageName, app.packageName + ".GrublWallpaper"),
            chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java))
    }
}
