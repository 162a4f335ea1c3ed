package mirilor.com.grubl.live.wallpapers3d.data

/** A colour filter: its key name, translated name and swatch drawable. */
data class ColorItem(val colorName: String, val colorNameTranslated: String, val drawable: Int)
