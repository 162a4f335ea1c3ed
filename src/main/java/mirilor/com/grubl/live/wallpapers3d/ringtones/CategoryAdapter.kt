/*
 * Shows a fixed list of categories in a RecyclerView, each row with a translated name and an icon
 * resource. Binding puts the item into the row's tag and attaches one shared click listener, which
 * reads the tag back and passes the category to the optional listener.
 */
package mirilor.com.grubl.live.wallpapers3d.ringtones

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.data.CatItem
import mirilor.com.grubl.live.wallpapers3d.fragments.categories.Categories

class CategoryAdapter(
    private val categories: List<CatItem>,
    private val clickListener: Categories.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    /**
     * One listener instance serves every row, so it finds the clicked category only through the
     * view tag that onBindViewHolder sets to a CatItem.
     */
    private val itemClickListener: View.OnClickListener

    init {
        itemClickListener = View.OnClickListener {
            val catItem = it.tag as CatItem
            // When no listener was supplied, clicks are read but otherwise ignored.
            clickListener?.onCategorySelected(catItem)
        }
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val item = categories[position]
        holder.nameText.text = item.nameTranslated
        holder.iconView.setImageResource(item.resource)
        // The tag is rewritten on each bind, so a recycled row reports the item it shows now
        // rather than the one it first held.
        holder.rootView.tag = item
        holder.rootView.setOnClickListener(itemClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        // The layout is inflated with attachToRoot false because RecyclerView adds the row view to
        // the parent itself.
        return CategoryViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.actual_list_content_categories,
                parent,
                false
            )
        )
    }

    inner class CategoryViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val nameText: TextView = itemView.findViewById(R.id.name_text)
        val iconView: ImageView = itemView.findViewById(R.id.icon_view)
        val rootView: View = mView

        override fun toString(): String {
            return super.toString() + " '" + nameText.text + "'"
        }
    }
}
