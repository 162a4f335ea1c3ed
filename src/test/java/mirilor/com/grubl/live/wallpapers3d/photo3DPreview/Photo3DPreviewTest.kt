/*
 * Tests Photo3DPreview as launched with a CategoryItem serialized to JSON under "photo_preview".
 * The preview container must hold a Photo3DRenderer as its first child. The depth seek bar must
 * start at 50 and label its value as a percentage. Done must return result code 100 with the
 * item's JSON under "object", where the item is unchanged except for parallax, which becomes
 * progress / 100. Without a photo, Done must set no result.
 */
package mirilor.com.grubl.live.wallpapers3d.photo3DPreview

import android.app.Activity
import android.content.Intent
import android.widget.SeekBar
import android.widget.TextView
import com.google.gson.Gson
import mirilor.com.grubl.live.wallpapers3d.ViewIds
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import render.Photo3DRenderer

@RunWith(RobolectricTestRunner::class)
class Photo3DPreviewTest {
    /**
     * The extra may be null, which is how withoutAPhotoDoneGivesNoResult opens the screen with no
     * photo.
     */
    private fun open(photo: String?) = Robolectric.buildActivity(Photo3DPreview::class.java,
        Intent(RuntimeEnvironment.getApplication(), Photo3DPreview::class.java).putExtra("photo_preview", photo)).setup().get()

    @Test
    fun theDepthChosenOnTheSeekBarComesBackWithThePhoto() {
        val photo = CategoryItem(id = -200, theme_name = "a.jpg", src = "content://media/external/images/media/1", rotationH = .5)
        val preview = open(Gson().toJson(photo))
        assertEquals(0, preview.findViewById<android.view.ViewGroup>(ViewIds.previewContainer).indexOfChild(preview.renderer as Photo3DRenderer))
        val seekBar = preview.findViewById<SeekBar>(ViewIds.depthSeekBar)
        val label = preview.findViewById<TextView>(ViewIds.depthPercentText)
        assertEquals(50, seekBar.progress)
        assertEquals("50%", label.text.toString())

        seekBar.progress = 80
        // Setting progress from code fires no touch callbacks, so the end of a drag is sent by
        // hand. The 80% label is only checked after it.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals("80%", label.text.toString())
        preview.findViewById<android.view.View>(ViewIds.doneButton).performClick()

        // 100 is the screen's own code, not RESULT_OK.
        assertEquals(100, shadowOf(preview).resultCode)
        val result = Gson().fromJson(shadowOf(preview).resultIntent.getStringExtra("object"), CategoryItem::class.java)
        // Progress 80 becomes parallax 0.8.
        assertEquals(0.8, result.parallax, 1e-6)
        // The item's parallax starts at 0.0, so restoring it with the data class's copy shows that
        // every other field came back unchanged.
        assertEquals(photo, result.copy(parallax = 0.0))
    }

    @Test
    fun withoutAPhotoDoneGivesNoResult() {
        val preview = open(null)
        preview.findViewById<android.view.View>(ViewIds.doneButton).performClick()
        // Nothing called setResult, so the activity reports the default of RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).resultCode)
    }
}
