/*
 * Holds the big gallery screen's recycler and its save, set and regenerate buttons, found once
 * after inflating. When attachToParent is true, root is the parent the layout went into.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import mirilor.com.grubl.live.wallpapers3d.R

/** View binding of fragment_gallery_big, the AI wallpaper pager. */
class FragmentGalleryBigBinding private constructor(val root: View) {
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
    val saveButton: Button = root.findViewById(R.id.save_button)
    val setButton: Button = root.findViewById(R.id.set_button)
    val regenerateButton: Button = root.findViewById(R.id.regenerate_button)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentGalleryBigBinding(inflater.inflate(R.layout.fragment_gallery_big, parent, attachToParent))
    }
}
