/*
 * Walks the view tree depth first from the decor view, carrying down the nearest solid
 * ColorDrawable colour. It warns for each non-empty TextView whose contrast against that colour is
 * below 4.5:1. Text with no such colour above it is not checked.
 */
package com.telriro.premiumhelper.util.theme

import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils

/** Logs each text on the screen whose colour stands out too little from the background behind it. */
class RuntimeContrastChecker {
    fun check(activity: AppCompatActivity) {
        check(activity.window.decorView, null)
    }

    private fun check(view: View, background: Int?) {
        val behind = (view.background as? ColorDrawable)?.color ?: background
        if (view is TextView && behind != null && view.text.isNotEmpty()) {
            // Alpha is forced to opaque because calculateContrast rejects a translucent
            // background. For scale, black on white gives 21:1.
            val ratio = ColorUtils.calculateContrast(view.currentTextColor, ColorUtils.setAlphaComponent(behind, 255))
            if (ratio < MIN_RATIO) Log.w(TAG, "Low contrast %.1f:1 for \"${view.text}\"".format(ratio))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) check(view.getChildAt(i), behind)
    }

    private companion object {
        const val TAG = "ContrastChecker"
        const val MIN_RATIO = 4.5
    }
}
