// Stand-in for Google Mobile Ads (not served by the registry): the shared part of its ads. Each
// request is answered on the main thread, filled unless a test set fill to false; a full-screen ad
// shows as a plain placeholder dialog whose Close button dismisses it. No network is used.
package com.google.android.gms.ads

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

object AdNetwork {
    /** Whether requests are filled; only a test sets it. */
    @Volatile var fill = true

    const val NO_FILL = 3

    internal fun answer(block: (Boolean) -> Unit) {
        val filled = fill
        Handler(Looper.getMainLooper()).post { block(filled) }
    }

    internal fun noFill() = LoadAdError(NO_FILL, "No fill.")

    /** Shows the placeholder for a full-screen ad; onClosed runs when its Close button is pressed. */
    internal fun showPlaceholder(activity: Activity, label: String, onClosed: () -> Unit): Dialog {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(0x30, 0x30, 0x30))
        }
        layout.addView(TextView(activity).apply {
            text = label
            setTextColor(Color.WHITE)
            textSize = 28f
            gravity = Gravity.CENTER
        })
        layout.addView(Button(activity).apply {
            text = "Close"
            setOnClickListener { dialog.dismiss() }
        })
        dialog.setContentView(layout)
        dialog.setCancelable(false)
        dialog.setOnDismissListener { onClosed() }
        dialog.show()
        return dialog
    }
}
