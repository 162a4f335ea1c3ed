/*
 * A LinearLayoutManager whose scrolling can be switched off and on. RecyclerView asks
 * canScrollHorizontally and canScrollVertically while it handles touch scrolling, so while the
 * switch is off the list does not move.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

class CustomScrollLayoutManager(context: Context?, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout)
{
    /**
     * Starts true, so the manager acts like a plain LinearLayoutManager until it is disabled.
     */
    private var scrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        this.scrollEnabled = enabled
    }

    /**
     * Both overrides return false while scrolling is disabled and otherwise defer to the
     * superclass.
     */
    override fun canScrollHorizontally(): Boolean {
        return scrollEnabled && super.canScrollHorizontally()
    }

    override fun canScrollVertically(): Boolean {
        return scrollEnabled && super.canScrollVertically()
    }
}
