/*
 * Binds the library's debug panel layout, finding each view by id once, when the binding is built,
 * so every id must be in the layout. root is what the inflater returns, which is parent itself
 * when attachToParent is true; the lookups then search all of parent.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.telriro.premiumhelper.R

/** View binding of debug_mode, the premium library's debug panel. */
class DebugModeBinding private constructor(val root: View) {
    val rvItems: RecyclerView = root.findViewById(R.id.rv_items)
    val btnMinimize: Button = root.findViewById(R.id.btn_minimize)
    val btnRefresh: Button = root.findViewById(R.id.btn_refresh)
    val btnSettings: Button = root.findViewById(R.id.btn_settings)
    val btnAnalytics: Button = root.findViewById(R.id.btn_analytics)
    val btnNetwork: Button = root.findViewById(R.id.btn_network)
    val btnAds: Button = root.findViewById(R.id.btn_ads)
    val edtFilter: EditText = root.findViewById(R.id.edt_filter)
    val contentLayout: View = root.findViewById(R.id.content_layout)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DebugModeBinding =
            DebugModeBinding(inflater.inflate(R.layout.debug_mode, parent, attachToParent))
    }
}
