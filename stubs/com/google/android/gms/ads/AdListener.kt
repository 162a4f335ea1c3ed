// Stand-in for Google Mobile Ads' AdListener (see AdNetwork).
package com.google.android.gms.ads

/**
 * Lacks the real click, open, close and impression callbacks.
 */
abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
