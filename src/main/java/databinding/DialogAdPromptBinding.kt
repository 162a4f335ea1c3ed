/*
 * Holds the ad prompt's two buttons and its progress bar, found once after inflating. The layout
 * is inflated without a parent, so its root takes no layout params from the file.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import mirilor.com.grubl.live.wallpapers3d.R

/** View binding of dialog_ad_prompt: the watch-an-ad prompt's buttons and its progress. */
class DialogAdPromptBinding private constructor(val root: View) {
    val okButton: Button = root.findViewById(R.id.ok_button)
    val noButton: Button = root.findViewById(R.id.no_button)
    val progress: ProgressBar = root.findViewById(R.id.progress)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = DialogAdPromptBinding(inflater.inflate(R.layout.dialog_ad_prompt, null))
    }
}
