package mirilor.com.grubl.live.wallpapers3d.utils

import android.app.Activity
import com.telriro.premium.delegate.PremiumScreenArgs
import com.telriro.premium.delegate.PremiumScreenType
import com.telriro.premiumhelper.PremiumHelper

/** The app's way to the premium library: its premium status and its paywall. */
object PremiumManager {
    fun isPremium(): Boolean = PremiumHelper.getInstance().premiumStatus.isPremium

    /** Opens the library's paywall; [source] names the place in the app that opened it. */
    fun openPremiumScreen(activity: Activity, source: String) {
        activity.startActivity(PremiumScreenArgs(PremiumScreenType.RELAUNCH, source).intent(activity))
    }

    fun showPremiumScreen(activity: Activity, source: String) = openPremiumScreen(activity, source)
}
