/*
 * Binds each StyleItem's image and name and keeps a single selected position. A tap moves the
 * selection, redraws the old and the new rows and passes the style's name on.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.data.StyleItem

/** The AI styles, each its preview and name; a tap selects it (highlighted) and tells the callback. */
class StyleAdapter(
    private val context: Context?,
    private val styles: MutableList<StyleItem>,
    private val callback: OnStyleSelectedListener?
) : RecyclerView.Adapter<StyleAdapter.StyleHolder>() {

    /** The position shown chosen; -1 for none. */
    var selected = -1

    class StyleHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.style_image)
        val name: TextView = view.findViewById(R.id.style_name)
    }

    /**
     * When no context was given, the parent's context inflates the row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        StyleHolder(LayoutInflater.from(context ?: parent.context).inflate(R.layout.style_item, parent, false))

    override fun getItemCount() = styles.size

    override fun onBindViewHolder(holder: StyleHolder, position: Int) {
        val style = styles[position]
        holder.image.setImageResource(style.imageRes)
        holder.name.text = style.name
        // isSelected drives the highlight; only the row whose position equals selected gets it.
        holder.itemView.isSelected = position == selected
        holder.itemView.setOnClickListener {
            val previous = selected
            // The position is read when the tap happens rather than at bind time, since the row
            // may have moved since then.
            selected = holder.bindingAdapterPosition
            // previous is -1 before the first pick, so nothing old is redrawn then. Picking row 2
            // and then row 5 redraws rows 2 and 5.
            if (previous >= 0) notifyItemChanged(previous)
            notifyItemChanged(selected)
            // The name comes from the style bound to this holder.
            callback?.onStyleSelected(style.name)
        }
    }
}
