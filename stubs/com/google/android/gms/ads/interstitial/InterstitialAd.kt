// Stand-in for Google Mobile Ads' InterstitialAd (see AdNetwork): a placeholder screen.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdNetwork
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback

class InterstitialAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Never reports onAdFailedToShowFullScreenContent: every call opens a new placeholder, even
     * for an ad already shown, which the real SDK refuses.
     */
    fun show(activity: Activity) {
        val callback = fullScreenContentCallback
        AdNetwork.showPlaceholder(activity, "Ad") { callback?.onAdDismissedFullScreenContent() }
        callback?.onAdShowedFullScreenContent()
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            AdNetwork.answer { filled ->
                if (filled) callback.onAdLoaded(InterstitialAd(adUnitId)) else callback.onAdFailedToLoad(AdNetwork.noFill())
            }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}
    open fun onAdFailedToLoad(loadAdError: com.google.android.gms.ads.LoadAdError) {}
}
