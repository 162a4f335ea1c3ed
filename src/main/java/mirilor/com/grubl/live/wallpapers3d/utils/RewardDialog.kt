package mirilor.com.grubl.live.wallpapers3d.utils

import android.app.Activity
import android.app.Dialog
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.custom.DialogBuilder
import mirilor.com.grubl.live.wallpapers3d.custom.DialogCallback

/** The choice offered for a locked item: watch a rewarded ad, or go premium. */
class RewardDialog(private val activity: Activity) {
    private var onReward: () -> Unit = {}
    private var onPremium: () -> Unit = {}
    private var dialog: Dialog? = null

    fun setOnRewardClick(action: () -> Unit) {
        onReward = action
    }

    fun setOnPremiumClick(action: () -> Unit) {
        onPremium = action
    }

    fun show() {
        dialog?.dismiss()
        dialog = DialogBuilder(activity)
            .setMessage(activity.getString(R.string.reward_unlock_msg))
            .setPositiveText(activity.getString(R.string.ads_ok))
            .setPositiveListener(object : DialogCallback { override fun onClick() = onReward() })
            .setNeutralText(activity.getString(R.string.go_premium))
            .setNeutralListener(object : DialogCallback { override fun onClick() = onPremium() })
            .setNegativeText(activity.getString(R.string.not_now))
            .show()
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
