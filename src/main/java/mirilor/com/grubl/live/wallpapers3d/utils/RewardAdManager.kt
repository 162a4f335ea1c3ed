package mirilor.com.grubl.live.wallpapers3d.utils

import android.app.Activity
import mirilor.com.grubl.live.wallpapers3d.data.RingToneListItem
import mirilor.com.grubl.live.wallpapers3d.ringtones.Ringtones

/**
 * Unlocks ringtones with the host's rewarded ad: showRewardAd asks the host (Main, a
 * Ringtones.Listener) for the ad, and Main calls onRewardEarned when that ad's reward comes. The
 * unlocked ids last while the app runs.
 */
object RewardAdManager {
    private val unlocked = mutableSetOf<Int>()
    private var pending: Pair<RingToneListItem, () -> Unit>? = null

    fun unlockedIds(): Collection<Int> = unlocked

    fun showRewardAd(activity: Activity, item: RingToneListItem, onDone: () -> Unit) {
        pending = item to onDone
        (activity as? Ringtones.Listener)?.onRingtoneAdRequested()
    }

    /** The ringtone ad paid out: the waiting item is unlocked and its job runs. */
    fun onRewardEarned() {
        val (item, onDone) = pending ?: return
        pending = null
        unlocked += item.id
        onDone()
    }
}
