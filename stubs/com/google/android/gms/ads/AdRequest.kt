// Stand-in for Google Mobile Ads' AdRequest (see AdNetwork).
package com.google.android.gms.ads

/**
 * The builder takes no keywords, content URL or other targeting.
 */
class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
