package mirilor.com.grubl.live.wallpapers3d.data

/**
 * One wallpaper's own preview settings, stored as JSON under "<id>_item_settings": the parallax
 * effect and the animation type (the checked R.id.fx_* radio ids) with their strengths (seek-bar
 * progress). PreviewRenderer reads them in place of the global preferences.
 */
data class ItemSettings(
    var id: Int = 0,
    var themeName: String = "",
    var pEffect: Int = 0,
    var pEffectStr: Int = 0,
    var animT: Int = 0,
    var animStr: Int = 0
)
