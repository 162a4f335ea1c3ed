package mirilor.com.grubl.live.wallpapers3d.data

/**
 * A ringtone as the server lists it (ringTonesList, ringTonePop): its file under /ringtones/, its
 * name, keywords, length in whole seconds, and whether it is locked behind an ad for free users.
 */
data class RingToneListItem(
    val id: Int = 0,
    val rName: String = "",
    val fileName: String = "",
    val keywords: String = "",
    val duration: Int = 0,
    val watchAd: Boolean = false
)
