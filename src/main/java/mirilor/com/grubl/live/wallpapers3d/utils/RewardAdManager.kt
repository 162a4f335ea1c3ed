/*
 * Holds at most one pending unlock: the set to add to, the item's id, and the job to run. Either
 * showRewardAd sets it, and onRewardEarned uses it up. A second request made before the reward
 * replaces the first, and the first job then never runs.
 */
package mirilor.com.grubl.live.wallpapers3d.utils

import android.app.Activity
import mirilor.com.grubl.live.wallpapers3d.Main
import mirilor.com.grubl.live.wallpapers3d.data.CategoryItem
import mirilor.com.grubl.live.wallpapers3d.data.RingToneListItem
import mirilor.com.grubl.live.wallpapers3d.ringtones.Ringtones

/**
 * Unlocks an item with the host's rewarded ad: showRewardAd asks the host (Main) for the ad, and
 * Main calls onRewardEarned when that ad's reward comes; the waiting item is then unlocked and its
 * job runs. The unlocked ids last while the app runs.
 */
object RewardAdManager {
    private val unlocked = mutableSetOf<Int>()
    // Wallpapers number their ids apart from ringtones, so their unlocks are kept apart too.
    private val unlockedWallpapers = mutableSetOf<Int>()
    private var pending: Triple<MutableSet<Int>, Int, () -> Unit>? = null

    fun unlockedIds(): Collection<Int> = unlocked

    fun unlockedWallpaperIds(): Collection<Int> = unlockedWallpapers

    fun showRewardAd(activity: Activity, item: RingToneListItem, onDone: () -> Unit) {
        pending = Triple(unlocked, item.id, onDone)
        (activity as? Ringtones.Listener)?.onRingtoneAdRequested()
    }

    /** A wallpaper goes through Main's unlock choice (its ad, tokens or premium). */
    fun showRewardAd(activity: Activity, item: CategoryItem, onRewarded: () -> Unit) {
        pending = Triple(unlockedWallpapers, item.id, onRewarded)
        (activity as? Main)?.onItemSelected(item)
    }

    /** The ad paid out: the waiting item is unlocked and its job runs. */
    fun onRewardEarned() {
        // A reward with nothing pending, such as a second reward for the same request, does
        // nothing.
        val (ids, id, onDone) = pending ?: return
        // Cleared before the job runs, so a reward that arrives during onDone cannot run the job
        // again.
        pending = null
        ids += id
        onDone()
    }
}
