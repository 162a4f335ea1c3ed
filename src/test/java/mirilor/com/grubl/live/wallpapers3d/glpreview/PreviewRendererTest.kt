/*
 * Checks a PreviewRenderer under Robolectric, with GLES20 replaced by RecordingGLES20. It covers
 * which shader programs each frame uses, how the effect settings are read from shared preferences,
 * and what releasing GL memory frees. renderer() takes a fresh renderer through item, asset,
 * surface creation and sizing. frame() maps the recorded glUseProgram ids back to the renderer's
 * private program fields, read by reflection. A private field that is renamed in PreviewRenderer
 * therefore breaks these tests through NoSuchFieldException rather than a failed assertion.
 */
package mirilor.com.grubl.live.wallpapers3d.glpreview

import androidx.preference.PreferenceManager
import com.google.gson.Gson
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.ItemSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGLES20::class])
class PreviewRendererTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    private fun PreviewRenderer.field(name: String): Any? =
        PreviewRenderer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /**
     * The item and asset are set before onSurfaceCreated because the programs are read from the
     * fields after that call. The GL10 and EGLConfig arguments are null, so this only works while
     * the renderer ignores them.
     */
    private fun renderer(item: CategoryItem) = PreviewRenderer(app).apply {
        setItem(item)
        setAssetName("loop.mp4")
        onSurfaceCreated(null, null)
        onSurfaceChanged(null, 1080, 1920)
    }

    /** The programs one frame draws with, back to front. */
    private fun PreviewRenderer.frame(): List<String> {
        // Every id used in the frame must be one of these three. getValue throws for any other id,
        // so a fourth program fails the test instead of being skipped.
        val names = mapOf(field("simpleProgram") to "image", field("depthProgram") to "masked", field("vidProgram") to "video")
        // The list is static and keeps every call from earlier renderers and tests, so it is
        // emptied so that only this one frame is counted.
        RecordingGLES20.used.clear()
        onDrawFrame(null)
        return RecordingGLES20.used.map { names.getValue(it) }
    }

    @Test
    fun eachLayerIsDrawnAsItsKindSays() {
        // Kind 2 is expected to draw masked, 1 an image and 3 a video, one draw per layer in l1,
        // l2, l3 order.
        assertEquals(listOf("masked", "image", "video"), renderer(CategoryItem(id = 1, theme_name = "A", l1 = 2, l2 = 1, l3 = 3)).frame())
        // Only l1 is set here, so the other layers must draw nothing.
        assertEquals(listOf("image"), renderer(CategoryItem(id = 2, theme_name = "B", l1 = 1)).frame())
        // A mixed video (l1 4) is its video alone.
        assertEquals(listOf("video"), renderer(CategoryItem(id = 3, theme_name = "C", l1 = 4, l2 = 1, type = 3)).frame())
    }

    @Test
    fun anItemsOwnSettingsOverrideTheGlobalOnesAndUnknownOnesFallBack() {
        // commit writes synchronously, so the renderer built on the next line already sees these
        // global values.
        prefs.edit().putInt("parallax_effect", R.id.fx_translate).putInt("anim_type", R.id.fx_drift).putInt("parallax_strength", 50).commit()
        val r = renderer(CategoryItem(id = 7, theme_name = "A", l1 = 1))
        assertEquals(listOf(R.id.fx_translate, R.id.fx_drift, true), listOf(r.field("parallaxEffect"), r.field("animType"), r.field("animEnabled")))
        // The test expects a global strength of 50 to become 0.006.
        assertEquals(0.006f, r.field("parallaxStrength") as Float, 1e-6f)

        // The key is the item's id followed by _item_settings. The third argument is expected to
        // become parallaxEffect and the fifth animType.
        prefs.edit().putString("7_item_settings", Gson().toJson(ItemSettings(7, "A", R.id.fx_rotate, 100, R.id.fx_none, 49))).commit()
        // The renderer only picks up the new per-item settings when applySettings is called again.
        r.applySettings()
        // fx_none is expected to turn the animation off, and 49 to give an animStrength of 0.25.
        assertEquals(listOf(R.id.fx_rotate, R.id.fx_none, false), listOf(r.field("parallaxEffect"), r.field("animType"), r.field("animEnabled")))
        assertEquals(0.25f, r.field("animStrength") as Float, 1e-6f)

        // Raw 1 and 2 are not R.id values.
        prefs.edit().putString("7_item_settings", Gson().toJson(ItemSettings(7, "A", 1, 100, 2, 49))).commit()
        r.applySettings()
        // The test expects fx_rotate and fx_floating, not the global fx_translate and fx_drift.
        assertEquals(listOf(R.id.fx_rotate, R.id.fx_floating), listOf(r.field("parallaxEffect"), r.field("animType")))
    }

    @Test
    fun releaseFreesTheProgramsOnTheThreadThatRunsIt() {
        val r = renderer(CategoryItem(id = 2, theme_name = "B", l1 = 1))
        RecordingGLES20.deleted.clear()
        // Its view runs it on the GL thread, whose context holds them: freed there, before it returns
        r.releaseGLMemory()
        // The fields are still read after the release, so they must keep their old ids. The
        // deletions must also happen in this order.
        assertEquals(listOf("simpleProgram", "depthProgram", "vidProgram").map { r.field(it) }, RecordingGLES20.deleted)
        // After release, a frame must use no program at all.
        assertEquals(emptyList<String>(), r.frame())
    }
}
