/*
 * Writes one debug log line per app event and, when built with a Main, shows Main's rewarded ad.
 * Every event goes through record, which joins the event name and its values with spaces. For
 * rewarded ads, attach must first be called with the Application so that frontTracker learns which
 * activity is resumed. showRewardedAd then shows Main's loaded ad on that activity, falling back
 * to Main itself, and dismissAd hands the spent ad back to Main. Without a Main, every rewarded
 * call either does nothing or fails straight to the callback.
 */
package mirilor.com.grubl.live.wallpapers3d.custom

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.ui.settings.secret.dialog.DebugSection
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import mirilor.com.grubl.live.wallpapers3d.AdCallback
import mirilor.com.grubl.live.wallpapers3d.Main
import java.lang.ref.WeakReference

/**
 * The app's ad and analytics helper. Each call records one event (written to the log). Bound to
 * Main (Main.adManager), it also shows Main's rewarded ad for the screens that ask for one.
 */
class AdManager(private val main: Main? = null) {

    /** An ad was shown, on the given network; it also goes to the premium library's debug panel. */
    fun show(network: String = "admob") {
        record("ad_shown", network)
        PremiumHelper.getInstance().getDebugRepository().record(DebugSection.ADS, "ad_shown $network")
    }

    /** A premium user added a wallpaper. */
    fun start(ctx: Context, theme: String, adsFree: Boolean, overPrice: Boolean) = record("premium_add", theme, adsFree, overPrice)

    fun logCategoryOpened(ctx: Context, name: String) = record("category_opened", name)

    /** A purchase was asked for (a shop row or button). */
    fun trackPurchase(ctx: Context, sku: String) = record("purchase_started", sku)

    /** A purchase offer is about to be shown. */
    fun prepare() = record("offer_shown")

    fun logPurchase(ctx: Context, sku: String, count: Int, purchaseTime: Long) = record("purchase", sku, count, purchaseTime)

    /** A purchase failed the signature check. */
    fun logInvalidPurchase(ctx: Context, sku: String) = record("invalid_purchase", sku)

    fun logPurchaseCanceled(ctx: Context, sku: String) = record("purchase_canceled", sku)

    /** The promo notification (the special offer) was posted. */
    fun onNotificationShown() = record("notification_shown")

    /** How long a wallpaper's preview took to come up, in ms. */
    fun logViewTime(context: Context, themeName: String?, ms: Long) = record("view_time", themeName, ms)

    // The rewarded-ad controller (Main.adManager): it shows Main's rewarded ad for the screens that
    // ask for one, on the activity in front, which attach() keeps track of.
    private var front: WeakReference<Activity>? = null

    fun attach(application: Application) {
        // Unregistering first means that calling attach twice never registers the tracker twice,
        // so each resume is seen only once.
        application.unregisterActivityLifecycleCallbacks(frontTracker)
        application.registerActivityLifecycleCallbacks(frontTracker)
    }

    /** Main loads a rewarded ad if none is on its way. */
    fun loadRewardedAd() {
        main?.loadRewardedAd()
    }

    /** Shows Main's loaded rewarded ad; the callback hears it show and close, that none is there, and the reward. */
    fun showRewardedAd(callback: AdCallback) {
        val ad = main?.rewardedAd
        // The last resumed activity, or Main when nothing has resumed since attach or the weak
        // reference has been cleared.
        val activity = front?.get() ?: main
        if (ad == null || activity == null) return callback.onAdFailed()
        // Set before show so that the callback hears the ad come up, close, or fail to show.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() { callback.onAdShowing(true) }
            override fun onAdDismissedFullScreenContent() { callback.onAdShowing(false) }
            override fun onAdFailedToShowFullScreenContent(adError: AdError) { callback.onAdFailed() }
        }
        // On the reward, the ad is first recorded as shown on admob, which also reaches the debug
        // panel, and only then is the callback told.
        ad.show(activity) { show("admob"); callback.onRewardEarned() }
    }

    /** The rewarded ad is done with (watched or failed): Main drops it and loads the next. */
    fun dismissAd() {
        main?.onRewardedAdUsed()
    }

    private val frontTracker = object : Application.ActivityLifecycleCallbacks {
        // Only resumes matter here; the weak reference lets a finished activity be collected even
        // while it is still the last one seen.
        override fun onActivityResumed(activity: Activity) { front = WeakReference(activity) }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    private fun record(event: String, vararg values: Any?) {
        // Null values print as null; for example, logPurchase(ctx, "sku", 2, 1000L) logs "purchase
        // sku 2 1000".
        val line = (listOf(event) + values.map { it.toString() }).joinToString(" ")
        Log.d("AdManager", line)
    }
}
