/*
 * The contract for a ringtone download: any number of onProgress calls, then at most one
 * onComplete.
 */
package mirilor.com.grubl.live.wallpapers3d.data

import android.net.Uri

/** Mp3Handler's report, on the main thread: progress in percent, then the end (status 0 is success). */
interface Mp3DownloadCallback {
    fun onProgress(progress: Int)
    fun onComplete(status: Int, bytes: ByteArray, uri: Uri)
}
