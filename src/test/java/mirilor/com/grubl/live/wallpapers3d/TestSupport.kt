// What the tests share: running the main looper, waiting on it, tapping a menu row, and the device's wallpaper service.
package mirilor.com.grubl.live.wallpapers3d

import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.graphics.Bitmap
import android.os.Looper
import android.widget.ExpandableListView
import mirilor.com.grubl.live.wallpapers3d.data.MenuModel
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Runs what is due on the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs what is due on the main looper while other threads work, until [condition] holds; fails after 20 s. */
fun waitFor(what: String, condition: () -> Boolean) {
    // The deadline is fixed once; each pass checks it before running more work.
    val end = System.currentTimeMillis() + 20_000
    // The condition is checked first, so a condition that is already true returns without any
    // idle.
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        idle()
        // The 20 ms sleep lets background threads progress without a busy spin, and idle runs what
        // they posted to the main looper.
        Thread.sleep(20)
    }
}

/** Taps the side menu's row with [key], as the menu's list does. */
fun clickRow(main: Main, key: String) {
    val menu = main.findViewById<ExpandableListView>(ViewIds.menuList)
    val adapter = menu.expandableListAdapter
    // first throws when no row has the key, so a wrong key fails the test at the lookup.
    val position = (0 until adapter.groupCount).first { (adapter.getGroup(it) as MenuModel).key == key }
    main.onGroupClick(menu, menu, position, 0L)
    idle()
}

/**
 * The device's wallpaper service: Robolectric's own shadow needs API 36's classes. Unless a test
 * sets otherwise, no wallpaper is set (no live one, no lock-screen id); it keeps the bitmap that
 * is set and the screens that are cleared.
 */
@Implements(WallpaperManager::class)
class WallpaperShadow {
    @Implementation
    fun getWallpaperId(which: Int) = if (which == WallpaperManager.FLAG_LOCK) lockId else -1

    @Implementation
    fun getWallpaperInfo(): WallpaperInfo? = info

    @Implementation
    fun clear(which: Int) {
        // Each cleared flag is appended, duplicates kept, so a test can see which screens were
        // cleared and how often.
        cleared += which
    }

    @Implementation
    fun setBitmap(bitmap: Bitmap?) {
        // A set failure is thrown before the bitmap is stored, so a refused wallpaper leaves the
        // previous one in place.
        failure?.let { throw it }
        wallpaper = bitmap
    }

    /**
     * The companion's fields are shared by every instance for the whole run, so a test that sets
     * them should call reset.
     */
    companion object {
        var info: WallpaperInfo? = null
        var lockId = -1
        val cleared = mutableListOf<Int>()
        var wallpaper: Bitmap? = null
        /** What setBitmap throws, when set: a wallpaper the service refuses. */
        var failure: java.io.IOException? = null

        fun reset() {
            info = null
            lockId = -1
            cleared.clear()
            wallpaper = null
            failure = null
        }
    }
}
