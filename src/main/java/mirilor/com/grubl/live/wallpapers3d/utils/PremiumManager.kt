package mirilor.com.grubl.live.wallpapers3d.utils

import android.app.Activity

/**
 * The premium status that the screens follow (premium: no ads, every wallpaper unlocked), and the
 * way to the paywall. Main sets the status from the stored purchases; observers hear each change.
 */
object PremiumManager {
    private var premium = false
    private val observers = mutableListOf<(Boolean) -> Unit>()

    fun isPremium(): Boolean = premium

    fun setPremium(value: Boolean) {
        premium = value
        observers.toList().forEach { it(value) }
    }

    fun observePremium(observer: (Boolean) -> Unit) {
        observers.add(observer)
    }

    /** The premium library's paywall opens here (issue 14 joins it); until then this does nothing. */
    fun openPremiumScreen(activity: Activity, source: String) {
    }
}
