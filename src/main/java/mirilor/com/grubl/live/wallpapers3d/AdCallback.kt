/*
 * Callbacks for a rewarded ad's reward, failure and show state.
 */
package mirilor.com.grubl.live.wallpapers3d

/** What a screen hears of a rewarded ad that Main's ad helper (Main.adManager) shows for it. */
interface AdCallback {
    fun onRewardEarned()
    fun onAdFailed()
    fun onAdShowing(isShowing: Boolean)
}
