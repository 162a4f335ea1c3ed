/*
 * RingtoneListAdapter calls this with the item, the download status, the downloaded bytes and the
 * saved file's Uri.
 */
package mirilor.com.grubl.live.wallpapers3d.ringtones

import android.net.Uri
import mirilor.com.grubl.live.wallpapers3d.data.RingToneListItem

/** Told by RingtoneListAdapter when a ringtone's download has ended; status as Mp3DownloadCallback's. */
interface RingtoneDownloadCallback {
    fun onDownloaded(item: RingToneListItem, status: Int, bytes: ByteArray, uri: Uri)
}
