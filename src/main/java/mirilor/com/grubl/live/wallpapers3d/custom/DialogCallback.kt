/*
 * The single action that DialogBuilder runs on a button press or on dismissal.
 */
package mirilor.com.grubl.live.wallpapers3d.custom

/** What a DialogBuilder button, or the dialog's dismissal, does. */
interface DialogCallback {
    fun onClick()
}
