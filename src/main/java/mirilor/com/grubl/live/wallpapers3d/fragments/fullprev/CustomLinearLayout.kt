/*
 * Forwards each aggregated visibility change to one optional callback, after the framework has
 * handled it. Setting a callback replaces the previous one, and while none is set, changes are
 * dropped.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.fullprev

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** A preview card's root: it tells its callback when the card starts or stops being visible. */
class CustomLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var visibilityCallBack: ((Boolean) -> Unit)? = null

    fun setVisibilityCallBack(callBack: (Boolean) -> Unit) {
        visibilityCallBack = callBack
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        visibilityCallBack?.invoke(isVisible)
    }
}
