package mirilor.com.grubl.live.wallpapers3d.custom

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import mirilor.com.grubl.live.wallpapers3d.AdCallback
import mirilor.com.grubl.live.wallpapers3d.Main

/**
 * The app's ad and analytics helper. Each call records one event (kept in order in [events] and
 * written to the log). Bound to Main (Main.adController), it also shows Main's rewarded ad for the
 * screens that ask for one.
 */
class AdManager(private val main: Main? = null) {

    /** An ad was shown, on the given network. */
    fun show(network: String = "admob") = record("ad_shown", network)

    /** A premium user added a wallpaper. */
    fun start(ctx: Context, theme: String, adsFree: Boolean, overPrice: Boolean) = record("premium_add", theme, adsFree, overPrice)

    fun logCategoryOpened(ctx: Context, name: String) = record("category_opened", name)

    /** Shows Main's loaded rewarded ad; the callback hears it show, or that none is there, and the reward. */
    fun showAd(callback: AdCallback) {
        val activity = main
        val ad = activity?.rewardedAd
        if (activity == null || ad == null) return callback.onAdUnavailable()
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() = callback.onAdShowing(true)
            override fun onAdFailedToShowFullScreenContent(adError: AdError) = callback.onAdUnavailable()
        }
        ad.show(activity) {
            record("rewarded", ad.adUnitId)
            callback.onAdRewarded()
        }
    }

    /** The rewarded ad is done with (watched or failed): Main drops it and loads the next. */
    fun dismissAd() {
        main?.onRewardedAdUsed()
    }

    private fun record(event: String, vararg values: Any?) {
        val line = (listOf(event) + values.map { it.toString() }).joinToString(" ")
        events.add(line)
        Log.d("AdManager", line)
    }

    companion object {
        val events: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    }
}
