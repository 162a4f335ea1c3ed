/*
 * Percent-encodes a ringtone file name so it can be placed in a server path.
 */
package mirilor.com.grubl.live.wallpapers3d.utils

import android.net.Uri

object AssetsHelper {
    /** A ringtone's file name as it stands in the server's /ringtones/ path (spaces and the like encoded). */
    fun resolveFileName(fileName: String): String = Uri.encode(fileName)
}
