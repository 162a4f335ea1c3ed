/*
 * Inflates the categories screen and hands its two recyclers and its featured row to the private
 * constructor, finding each once. The featured row is an included layout found by its include id,
 * and its own binding searches only inside it.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import mirilor.com.grubl.live.wallpapers3d.R

/** View binding of fragment_categories, with its included featured row. */
class FragmentCategoriesBinding private constructor(
    val root: View,
    val catRecycler: RecyclerView,
    val colorRecycler: RecyclerView,
    val featuredInclude: FeaturedRowBinding
) {
    /**
     * Its ids are looked up under the row's root, so a matching id elsewhere in the screen cannot
     * be picked up here.
     */
    class FeaturedRowBinding(val root: View) {
        val featuredRecycler: RecyclerView = root.findViewById(R.id.featured_recycler)
        val featuredLoading: View = root.findViewById(R.id.featured_loading)
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentCategoriesBinding {
            val root = inflater.inflate(R.layout.fragment_categories, parent, attachToParent)
            return FragmentCategoriesBinding(
                root,
                root.findViewById(R.id.cat_recycler),
                root.findViewById(R.id.color_recycler),
                FeaturedRowBinding(root.findViewById(R.id.featured_include))
            )
        }
    }
}
