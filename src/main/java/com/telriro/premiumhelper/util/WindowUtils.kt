/*
 * Toggles immersive mode on an activity's window through the compat insets controller, which works
 * across API levels.
 */
package com.telriro.premiumhelper.util

import android.app.Activity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object WindowUtils {
    /** Hides the system bars (they come back on a swipe) or shows them again. */
    fun setFullscreen(activity: Activity, fullscreen: Boolean) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        if (fullscreen) {
            // Set before hiding, so a swipe shows the bars only for a while and they hide again.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
