// Stand-in for Google Mobile Ads' native ads (see AdNetwork): a placeholder ad with a headline,
// body and call to action, and the view types that display it.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAd internal constructor() {
    val headline: String? = "Sponsored"
    val body: String? = "A placeholder ad"
    val callToAction: String? = "Open"
    val advertiser: String? = null
    val store: String? = null
    val price: String? = null
    val starRating: Double? = null
    val icon: Image? = null
    val mediaContent: MediaContent? = MediaContent()
    val extras: Bundle = Bundle()
    fun destroy() {}

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }

    abstract class Image {
        abstract val drawable: Drawable?
    }
}

class MediaContent {
    val mainImage: Drawable? = ColorDrawable(0xFF546E7A.toInt())
}

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Sets only the main image as the background, while the real MediaView can also play video.
     */
    fun setMediaContent(content: MediaContent) {
        background = content.mainImage
    }
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var advertiserView: View? = null
    var starRatingView: View? = null
    var storeView: View? = null
    var priceView: View? = null
    var mediaView: MediaView? = null
    private var ad: NativeAd? = null

    /**
     * Only keeps the ad, while the real view also registers its asset views for clicks and
     * impressions.
     */
    fun setNativeAd(ad: NativeAd) {
        this.ad = ad
    }

    fun destroy() {}
}
