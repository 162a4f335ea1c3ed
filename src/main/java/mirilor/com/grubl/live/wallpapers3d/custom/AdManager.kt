package mirilor.com.grubl.live.wallpapers3d.custom

import android.content.Context
import android.util.Log
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.ui.settings.secret.dialog.DebugSection

/**
 * The app's ad and analytics helper. Each call records one event (kept in order in [events] and
 * written to the log).
 */
class AdManager {

    /** An ad was shown, on the given network; it also goes to the premium library's debug panel. */
    fun show(network: String = "admob") {
        record("ad_shown", network)
        PremiumHelper.getInstance().getDebugRepository().record(DebugSection.ADS, "ad_shown $network")
    }

    /** A premium user added a wallpaper. */
    fun start(ctx: Context, theme: String, adsFree: Boolean, overPrice: Boolean) = record("premium_add", theme, adsFree, overPrice)

    fun logCategoryOpened(ctx: Context, name: String) = record("category_opened", name)

    private fun record(event: String, vararg values: Any?) {
        val line = (listOf(event) + values.map { it.toString() }).joinToString(" ")
        events.add(line)
        Log.d("AdManager", line)
    }

    companion object {
        val events: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    }
}
