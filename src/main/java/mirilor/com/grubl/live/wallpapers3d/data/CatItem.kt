package mirilor.com.grubl.live.wallpapers3d.data

/** A category of the home list: its key name, subtitle, their translations and its icon. */
data class CatItem(
    val name: String,
    val desc: String,
    val nameTranslated: String,
    val descTranslated: String,
    val resource: Int
)
