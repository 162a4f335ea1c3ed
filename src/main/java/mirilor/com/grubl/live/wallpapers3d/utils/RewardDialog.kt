/*
 * Wraps a two-button dialog from DialogBuilder: the positive button runs the reward listener and
 * the negative button runs the premium listener, and both do nothing until set. The listeners are
 * read when a button is pressed, so setting them after show still takes effect.
 */
package mirilor.com.grubl.live.wallpapers3d.utils

import android.app.Activity
import android.app.Dialog
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.DialogBuilder
import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback

/** The choice for a locked item (a ringtone, or a [wallpaper]): watch a rewarded ad for it, or go premium. */
class RewardDialog(private val activity: Activity, private val wallpaper: Boolean = false) {
    private var onPremium: () -> Unit = {}
    private var onReward: () -> Unit = {}
    private var dialog: Dialog? = null

    fun setOnPremiumListener(listener: () -> Unit) {
        onPremium = listener
    }

    fun setOnRewardListener(listener: () -> Unit) {
        onReward = listener
    }

    fun show() {
        // Closes this instance's open dialog first, so it never shows two at once.
        dialog?.dismiss()
        // Wallpaper dialogs have no title and use their own message string.
        dialog = DialogBuilder(activity)
            .setTitle(if (wallpaper) null else activity.getString(R.string.reward_title))
            .setMessage(activity.getString(if (wallpaper) R.string.reward_unlock_msg else R.string.reward_desc))
            .setPositiveText(activity.getString(R.string.reward_watch_ad))
            .setPositiveListener(object : DialogCallback {
                override fun onClick() = onReward()
            })
            .setNegativeText(activity.getString(R.string.reward_be_premium))
            .setNegativeListener(object : DialogCallback {
                override fun onClick() = onPremium()
            })
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
