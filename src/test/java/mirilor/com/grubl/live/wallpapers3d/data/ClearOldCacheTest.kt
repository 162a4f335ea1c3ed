package mirilor.com.grubl.live.wallpapers3d.data

import android.os.Looper
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClearOldCacheTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    private fun file(dir: String, name: String) =
        File(File(ctx.filesDir, dir).apply { mkdirs() }, name).apply { writeText("x") }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    @Test
    fun clearDeletesTheOldLayersAndKeepsTheRest() {
        val oldLayers = listOf(file("pixel4d", "a.back"), file("pixel4d", "a.frontMsk"), file("parallax", "b.middle"), file("parallax", "b.jpeg"))
        val kept = listOf(file("pixel4d", "a.png"), file("parallax", "b.backMsk"), file("parallax", "settings.json"))
        var cleared = false
        ClearOldCache().clear(ctx, object : ClearCallback { override fun onCleared() { cleared = true } })
        waitFor { cleared }
        assertTrue(cleared)
        oldLayers.forEach { assertFalse(it.name, it.exists()) }
        kept.forEach { assertTrue(it.name, it.exists()) }
    }

    @Test
    fun checkReportsWhetherOldFilesExist() {
        var result: Boolean? = null
        ClearOldCache().checkIfCaseIsOld(ctx, object : CacheCheckCallback { override fun onResult(hasOldFiles: Boolean) { result = hasOldFiles } })
        waitFor { result != null }
        assertEquals(false, result)
        file("parallax", "c.png")
        result = null
        ClearOldCache().checkIfCaseIsOld(ctx, object : CacheCheckCallback { override fun onResult(hasOldFiles: Boolean) { result = hasOldFiles } })
        waitFor { result != null }
        assertEquals(true, result)
    }
}
