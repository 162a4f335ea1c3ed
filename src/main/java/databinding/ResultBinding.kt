/*
 * Binds the result screen: the prompt and style labels, the progress text and bar, and the image
 * with its save, wallpaper and share buttons. All are found once when inflate builds the binding,
 * so a layout without one of these ids fails there rather than later.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import mirilor.com.grubl.live.wallpapers3d.R

/** View binding of result, the AI result screen. */
class ResultBinding private constructor(val root: View) {
    val promptText: TextView = root.findViewById(R.id.prompt_text)
    val styleText: TextView = root.findViewById(R.id.style_text)
    val progressText: TextView = root.findViewById(R.id.progress_text)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val imageView: ImageView = root.findViewById(R.id.image_view)
    val saveButton: Button = root.findViewById(R.id.save_button)
    val wallpaperButton: Button = root.findViewById(R.id.wallpaper_button)
    val shareButton: Button = root.findViewById(R.id.share_button)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ResultBinding(inflater.inflate(R.layout.result, parent, attachToParent))
    }
}
