/*
 * Wraps Toast.makeText and show in one call, picking the duration from the ToastType, with
 * LENGTH_LONG only for ERROR.
 */
package mirilor.com.grubl.live.wallpapers3d.custom

import android.content.Context
import android.widget.Toast

/** Short toasts; errors stay on screen longer. */
class MyToast {
    enum class ToastType { ERROR, INFO }

    fun show(ctx: Context, msg: String, type: ToastType) {
        Toast.makeText(ctx, msg, if (type == ToastType.ERROR) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
}
