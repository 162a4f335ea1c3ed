/*
 * Combines a local flag with the library's premium status, so either one grants premium. Observers
 * receive the combined value when setPremium changes the flag, and, through one library
 * subscription per observer, when the library's status changes.
 */
package mirilor.com.grubl.live.wallpapers3d.utils

import android.app.Activity
import com.telriro.premium.delegate.PremiumScreenArgs
import com.telriro.premium.delegate.PremiumScreenType
import com.telriro.premiumhelper.PremiumHelper

/**
 * The app's way to the premium library: the premium status that the screens follow (premium: no
 * ads, every wallpaper unlocked), which is the library's status or the app's own unlock (Main sets
 * it from the stored purchases), and the library's paywall.
 */
object PremiumManager {
    private var premium = false
    private val observers = mutableListOf<(Boolean) -> Unit>()

    fun isPremium(): Boolean = premium || PremiumHelper.getInstance().premiumStatus.isPremium

    fun setPremium(value: Boolean) {
        premium = value
        // Loops over a copy, so an observer that registers another one during the call does not
        // disturb the loop.
        observers.toList().forEach { it(isPremium()) }
    }

    /** Calls [observer] with the status now and again each time either part of it changes. */
    fun observePremium(observer: (Boolean) -> Unit) {
        observers.add(observer)
        PremiumHelper.getInstance().premiumStatus.subscribe { observer(isPremium()) }
    }

    /** Opens the library's paywall; [source] names the place in the app that opened it. */
    fun openPremiumScreen(activity: Activity, source: String) {
        activity.startActivity(PremiumScreenArgs(PremiumScreenType.RELAUNCH, source).intent(activity))
    }

    /**
     * The same as openPremiumScreen under another name.
     */
    fun showPremiumScreen(activity: Activity, source: String) = openPremiumScreen(activity, source)
}
