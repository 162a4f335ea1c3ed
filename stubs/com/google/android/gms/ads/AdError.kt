// Stand-in for Google Mobile Ads' AdError and LoadAdError (see AdNetwork).
package com.google.android.gms.ads

/**
 * Lacks the domain and cause of the real AdError.
 */
open class AdError(val code: Int, val message: String) {
    override fun toString() = "AdError(code=$code, message=$message)"
}

class LoadAdError(code: Int, message: String) : AdError(code, message)
