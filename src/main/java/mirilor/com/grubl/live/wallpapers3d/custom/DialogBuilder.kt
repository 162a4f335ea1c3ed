/*
 * Collects a dialog's texts, images, view, layout and button callbacks through chained setters,
 * each of which returns the builder, and turns them into a Dialog in create. Nothing is built
 * until create or show runs, so the order of the setters does not matter. Each create call
 * inflates a new Dialog from the same settings. Every view is looked up by its id and skipped when
 * the chosen layout lacks it.
 */
package mirilor.com.grubl.live.wallpapers3d.custom

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import mirilor.com.grubl.live.wallpapers3d.R

/**
 * The app's dialog: a frame layout (fancy_minimal unless setLayout names another with the same ids)
 * holding an optional header image, title, message, custom view and up to three buttons. A button
 * shows only when its text or icon is set; pressing it runs its callback and dismisses the dialog.
 * create() builds the dialog, show() builds and shows it.
 */
class DialogBuilder(private val context: Context) {
    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var view: View? = null
    @LayoutRes private var layout: Int = R.layout.fancy_minimal
    @DrawableRes private var header: Int = 0
    @DrawableRes private var icon: Int = 0
    @DrawableRes private var positiveIcon: Int = 0
    private var positiveText: String? = null
    private var negativeText: String? = null
    private var neutralText: String? = null
    private var positive: DialogCallback? = null
    private var negative: DialogCallback? = null
    private var neutral: DialogCallback? = null
    private var onDismiss: DialogCallback? = null
    private var cancelable = true
    private var canceledOnTouchOutside = true

    fun setTitle(title: String?) = apply { this.title = title }
    fun setMessage(message: String) = apply { this.message = message }
    fun setSpannedMessage(message: CharSequence) = apply { this.message = message }
    fun setView(view: View) = apply { this.view = view }
    fun setCustomView(view: View) = setView(view)
    fun setLayout(@LayoutRes layout: Int) = apply { this.layout = layout }
    fun setHeaderDrawable(@DrawableRes header: Int) = apply { this.header = header }
    fun setIcon(@DrawableRes icon: Int) = apply { this.icon = icon }
    fun setPositiveIcon(@DrawableRes icon: Int) = apply { this.positiveIcon = icon }
    fun setPositiveText(text: String) = apply { positiveText = text }
    fun setNegativeText(text: String) = apply { negativeText = text }
    fun setNeutralText(text: String) = apply { neutralText = text }
    fun setPositiveListener(callback: DialogCallback) = apply { positive = callback }
    fun setNegativeListener(callback: DialogCallback) = apply { negative = callback }
    fun setNeutralListener(callback: DialogCallback) = apply { neutral = callback }
    fun setOnDismissListener(callback: DialogCallback) = apply { onDismiss = callback }
    fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
    fun setCanceledOnTouchOutside(cancel: Boolean) = apply { canceledOnTouchOutside = cancel }

    fun create(): Dialog {
        val dialog = Dialog(context)
        // Must come before setContentView, since Android rejects window features once content has
        // been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Inflated without a parent, so the layout root's own layout params are not applied.
        val root = LayoutInflater.from(context).inflate(layout, null)
        dialog.setContentView(root)
        dialog.setCancelable(cancelable)
        // A dialog that cannot be cancelled also ignores touches outside it: setCancelable(false)
        // gives false here even when outside-touch cancelling was left true.
        dialog.setCanceledOnTouchOutside(cancelable && canceledOnTouchOutside)
        root.findViewById<ImageView>(R.id.dialog_header)?.let {
            // A resource id of 0 means none was set, so the image view is removed from the layout.
            if (header != 0) it.setImageResource(header) else it.visibility = View.GONE
        }
        root.findViewById<ImageView>(R.id.dialog_icon)?.let {
            if (icon != 0) it.setImageResource(icon) else it.visibility = View.GONE
        }
        root.findViewById<TextView>(R.id.dialog_title)?.let {
            it.text = title
            // Null and empty titles both hide the view, so setTitle("") acts the same as no title.
            if (title.isNullOrEmpty()) it.visibility = View.GONE
        }
        root.findViewById<TextView>(R.id.dialog_message)?.let {
            it.text = message
            if (message.isNullOrEmpty()) it.visibility = View.GONE
        }
        val custom = root.findViewById<FrameLayout>(R.id.dialog_custom)
        view?.let { v ->
            (v.parent as? ViewGroup)?.removeView(v)
            custom?.addView(v)
        }
        bindButton(root.findViewById(R.id.dialog_positive), positiveText, positiveIcon, positive, dialog)
        // Only the positive button can carry an icon; the other two buttons show only when they
        // have text.
        bindButton(root.findViewById(R.id.dialog_negative), negativeText, 0, negative, dialog)
        bindButton(root.findViewById(R.id.dialog_neutral), neutralText, 0, neutral, dialog)
        onDismiss?.let { callback -> dialog.setOnDismissListener { callback.onClick() } }
        return dialog
    }

    fun show(): Dialog = create().also { it.show() }

    private fun bindButton(button: Button?, text: String?, @DrawableRes iconRes: Int, callback: DialogCallback?, dialog: Dialog) {
        button ?: return
        if (text == null && iconRes == 0) {
            button.visibility = View.GONE
            return
        }
        // A button with only an icon gets empty text, with the icon placed on its left.
        button.text = text ?: ""
        if (iconRes != 0) button.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
        // The callback runs before dismiss, and dismiss fires the onDismiss callback, so a button
        // press runs both, in that order.
        button.setOnClickListener {
            callback?.onClick()
            dialog.dismiss()
        }
    }
}
