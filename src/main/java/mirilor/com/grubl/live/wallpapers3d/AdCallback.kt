package mirilor.com.grubl.live.wallpapers3d

/** What a screen hears of a rewarded ad that Main's ad controller (Main.adController) shows for it. */
interface AdCallback {
    fun onAdShowing(b: Boolean)
    fun onAdUnavailable()
    fun onAdRewarded()
}
