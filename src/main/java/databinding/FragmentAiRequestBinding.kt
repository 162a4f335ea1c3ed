/*
 * Gives the AI request fragment typed access to its preview, style list, prompt field and buttons,
 * each looked up once right after inflation. A missing id fails when the binding is built, not on
 * first use. With attachToParent true, the inflater returns parent, and the lookups search that
 * instead.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mirilor.com.grubl.live.wallpapers3d.R

/** View binding of fragment_ai_request. */
class FragmentAiRequestBinding private constructor(val root: View) {
    val imagePreview: ImageView = root.findViewById(R.id.image_preview)
    val placeholderText: TextView = root.findViewById(R.id.placeholder_text)
    val stylesList: RecyclerView = root.findViewById(R.id.styles_list)
    val promptInput: EditText = root.findViewById(R.id.prompt_input)
    val generateButton: Button = root.findViewById(R.id.generate_button)
    val galleryLayout: View = root.findViewById(R.id.gallery_layout)
    val cameraButton: Button = root.findViewById(R.id.camera_button)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentAiRequestBinding(inflater.inflate(R.layout.fragment_ai_request, parent, attachToParent))
    }
}
