/*
 * Shows a list of ColorItem swatches, each an ImageView inflated from color_item, and forwards a
 * tap on one to the categories listener.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.categories

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.data.ColorItem

/** The row of colour swatches; a tap hands the colour to the listener. */
class ColorAdapter(
    private val colors: List<ColorItem>,
    private val listener: Categories.OnColorListListener?
) : RecyclerView.Adapter<ColorAdapter.ViewHolder>() {

    /**
     * The root of color_item must itself be an ImageView, or the cast in onCreateViewHolder
     * throws.
     */
    class ViewHolder(val swatch: ImageView) : RecyclerView.ViewHolder(swatch)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.color_item, parent, false) as ImageView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = colors[position]
        holder.swatch.setImageResource(item.drawable)
        /**
         * The translated colour name is set as the content description, so accessibility services
         * can read it out.
         */
        holder.swatch.contentDescription = item.colorNameTranslated
        /**
         * With a null listener, taps do nothing.
         */
        holder.swatch.setOnClickListener { listener?.onColorSelected(item) }
    }

    override fun getItemCount() = colors.size
}
