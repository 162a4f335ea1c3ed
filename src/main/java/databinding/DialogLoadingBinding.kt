/*
 * Finds the loading dialog's message and progress bar once, in a layout inflated without a parent
 * that the caller then places itself.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import mirilor.com.grubl.live.wallpapers3d.R

/** View binding of dialog_loading. */
class DialogLoadingBinding private constructor(val root: View) {
    val messageText: TextView = root.findViewById(R.id.message_text)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = DialogLoadingBinding(inflater.inflate(R.layout.dialog_loading, null))
    }
}
