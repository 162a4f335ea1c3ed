package mirilor.com.grubl.live.wallpapers3d

/** What a rewarded ad shown through Main.adManager reports to the screen that asked for it. */
interface AdCallback {
    fun onRewardEarned()
    fun onAdFailed()
    fun onAdShowing(isShowing: Boolean)
}
