/*
 * Lets the style list report the name of the chosen style to its owner.
 */
package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

/** Told the name of the style that the user picks in the style list. */
interface OnStyleSelectedListener {
    fun onStyleSelected(name: String)
}
