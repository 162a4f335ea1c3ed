// Stand-in for Google Mobile Ads' RewardedAd (see AdNetwork): a placeholder screen whose Close
// button earns the reward (one "token"), then dismisses.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdNetwork
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener

class RewardedAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        val callback = fullScreenContentCallback
        // The reward is always one "token", granted whenever the placeholder closes, while the
        // real amount and type come from the ad unit's setup.
        AdNetwork.showPlaceholder(activity, "Rewarded ad") {
            listener.onUserEarnedReward(object : RewardItem {
                override val amount = 1
                override val type = "token"
            })
            callback?.onAdDismissedFullScreenContent()
        }
        callback?.onAdShowedFullScreenContent()
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            AdNetwork.answer { filled ->
                if (filled) callback.onAdLoaded(RewardedAd(adUnitId)) else callback.onAdFailedToLoad(AdNetwork.noFill())
            }
        }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {}
    open fun onAdFailedToLoad(loadAdError: com.google.android.gms.ads.LoadAdError) {}
}

interface RewardItem {
    val amount: Int
    val type: String
}
