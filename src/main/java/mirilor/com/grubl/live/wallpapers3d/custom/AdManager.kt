package mirilor.com.grubl.live.wallpapers3d.custom

import android.content.Context
import android.util.Log

/**
 * The app's ad and analytics helper. Each call records one event (kept in order in [events] and
 * written to the log).
 */
class AdManager {

    /** An ad was shown, on the given network. */
    fun show(network: String = "admob") = record("ad_shown", network)

    /** A category's wallpapers were opened. */
    fun logCategoryOpened(context: Context, category: String) = record("category_opened", category)

    /** How long a wallpaper's preview took to come up, in ms. */
    fun logViewTime(context: Context, themeName: String?, ms: Long) = record("view_time", themeName, ms)

    private fun record(event: String, vararg values: Any?) {
        val line = (listOf(event) + values.map { it.toString() }).joinToString(" ")
        events.add(line)
        Log.d("AdManager", line)
    }

    companion object {
        val events: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    }
}
