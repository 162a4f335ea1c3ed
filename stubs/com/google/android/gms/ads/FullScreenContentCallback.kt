// Stand-in for Google Mobile Ads' FullScreenContentCallback (see AdNetwork).
package com.google.android.gms.ads

/**
 * Lacks the real click and impression callbacks.
 */
abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}
