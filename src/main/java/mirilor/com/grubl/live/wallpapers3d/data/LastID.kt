package mirilor.com.grubl.live.wallpapers3d.data

/** The newest wallpaper id the server reports. */
data class LastID(val ID: Long = 0L)
