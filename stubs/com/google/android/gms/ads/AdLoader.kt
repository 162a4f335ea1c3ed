// Stand-in for Google Mobile Ads' AdLoader (see AdNetwork): loads one placeholder native ad.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdLoader private constructor(
    private val onNativeAd: ((NativeAd) -> Unit)?,
    private val listener: AdListener?
) {
    fun loadAd(request: AdRequest) {
        AdNetwork.answer { filled ->
            if (filled) {
                onNativeAd?.invoke(NativeAd())
                listener?.onAdLoaded()
            } else listener?.onAdFailedToLoad(AdNetwork.noFill())
        }
    }

    /**
     * The context, ad unit id and native ad options are ignored, and every load gives the same
     * placeholder ad or a no-fill error.
     */
    class Builder(context: Context, adUnitId: String) {
        private var onNativeAd: ((NativeAd) -> Unit)? = null
        private var listener: AdListener? = null
        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { onNativeAd = { listener.onNativeAdLoaded(it) } }
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(onNativeAd, listener)
    }
}
