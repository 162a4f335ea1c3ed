package mirilor.com.grubl.live.wallpapers3d.utils

import android.app.Activity
import mirilor.com.grubl.live.wallpapers3d.Main
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem

/** Unlocking an item with a rewarded ad: the ids unlocked so far, and the way to the ad. */
object RewardAdManager {
    private val unlocked = mutableSetOf<Int>()

    fun unlockedIds(): Collection<Int> = unlocked

    /**
     * Main's unlock path (its ad, tokens and premium choices) decides; Main.onItemSelected is
     * filled by issue 6, which also records the reward here and calls onRewarded.
     */
    fun showRewardAd(activity: Activity, item: CategoryItem, onRewarded: () -> Unit) {
        (activity as? Main)?.onItemSelected(item)
    }
}
