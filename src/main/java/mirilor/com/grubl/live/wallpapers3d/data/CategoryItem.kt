package mirilor.com.grubl.live.wallpapers3d.data

/**
 * One wallpaper (theme) as the server lists it and as "My Wallpapers" stores it (Gson, by these
 * field names). l1..l3 say what each layer is (2 a masked pixel4d layer, 4 a loop), l1g..l3g its
 * scale; type picks the preview (0 parallax, 1 loop, 2 pixel4d with activeVFX, 3 movie); tokens is
 * its price. Every field has a default, so Gson builds it through the no-argument constructor.
 */
data class CategoryItem(
    var id: Int = 0,
    var theme_name: String = "",
    var pack: String = "",
    var placement: Int = 0,
    var isDownloaded: Long = 0L,
    var isPortrait: Int = 0,
    var grayscale: Int = 0,
    var lock: Int = 0,
    var scaleLimits: Int = 0,
    var ver: Int = 0,
    var rotationH: Double = 0.0,
    var rotationV: Double = 0.0,
    var parallax: Double = 0.0,
    var src: String = "",
    var thumb: Long = 0L,
    var audio: Long = 0L,
    var disable_double_screen: Boolean = false,
    var hide_after_download: Boolean = false,
    var hide: Boolean = false,
    var keywords: String = "",
    var tstamp: Long = 0L,
    var l1: Int = 0,
    var l2: Int = 0,
    var l3: Int = 0,
    var l1g: Double = 1.0,
    var l2g: Double = 1.0,
    var l3g: Double = 1.0,
    var type: Int = 0,
    var tokens: Int = 0,
    var activeVFX: String? = null,
    var mb: Boolean? = false,
    var fm: Boolean? = false
)
