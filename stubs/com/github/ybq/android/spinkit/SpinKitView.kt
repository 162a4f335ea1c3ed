// Stand-in for Android-SpinKit's SpinKitView (not served by the registry): an indeterminate
// spinner, which is all the app uses it for (shown and hidden through its visibility).
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * SpinKit style and colour attributes are ignored, and a stock platform spinner shows instead.
 */
class SpinKitView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyle) {
    init {
        isIndeterminate = true
    }
}
