/*
 * Feeds an ExpandableListView from a header list and a map from header to child rows, both given
 * to create. Group positions index the header list. Each group's children are found by looking its
 * header up in the map, so headers that are equal in every field share one child list. Both kinds
 * of row inflate a layout whose root is a TextView and show the row's label, reusing convertView
 * when the list offers one.
 */
package mirilor.com.grubl.live.wallpapers3d.custom

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.grubl.live.wallpapers3d.data.MenuModel

/** The drawer menu: the headers in order, each with the child rows the map gives it (none if absent). */
class MenuExpandableAdapter private constructor(
    private val context: Context,
    private val headers: List<MenuModel>,
    private val children: Map<MenuModel, List<MenuModel>>
) : BaseExpandableListAdapter() {

    override fun getGroupCount() = headers.size
    override fun getChildrenCount(groupPosition: Int) = children[headers[groupPosition]]?.size ?: 0
    override fun getGroup(groupPosition: Int): MenuModel = headers[groupPosition]
    override fun getChild(groupPosition: Int, childPosition: Int): MenuModel = children[headers[groupPosition]]!![childPosition]
    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()
    /**
     * Child ids are unique only within their group, since they are just the position; group ids
     * are positions too.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()
    override fun hasStableIds() = true
    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.menu_group, parent, false)
        (view as TextView).text = getGroup(groupPosition).label
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.menu_child, parent, false)
        (view as TextView).text = getChild(groupPosition, childPosition).label
        return view
    }

    companion object {
        fun create(ctx: Context, headers: ArrayList<MenuModel>, groups: HashMap<MenuModel, List<MenuModel>>) =
            MenuExpandableAdapter(ctx, headers, groups)
    }
}
