/*
 * Runs one ringtone download as a coroutine started on the main thread. The network read and the
 * save run on the IO dispatcher, and then onComplete is called back on the main thread with the
 * status and results gathered in local variables. The body is read into memory in 8 KB chunks, and
 * progress is posted with runOnUiThread after each chunk. cancel stops the job stored by the
 * latest download, and the read loop checks for cancellation between chunks.
 */
package mirilor.com.grubl.live.wallpapers3d.data

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.utils.AssetsHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Downloads a ringtone's file from the server's /ringtones/ and saves it among the phone's
 * ringtones (MediaStore). The callback hears the progress and the end on the main thread: status 0
 * with the bytes and the saved file's Uri, or 1 (no connection), 2 (the server failed), 3 (not
 * saved) with no bytes and Uri.EMPTY. A cancelled download reports nothing.
 */
class Mp3Handler {
    private var job: Job? = null

    fun download(activity: Activity, item: RingToneListItem, callback: Mp3DownloadCallback) {
        job = CoroutineScope(Dispatchers.Main).launch {
            var status = 0
            var bytes = ByteArray(0)
            // These stay as empty bytes and Uri.EMPTY unless the save succeeds, which is what
            // every non-zero status reports.
            var uri = Uri.EMPTY
            withContext(Dispatchers.IO) {
                try {
                    val url = URL(Servers.getHttpsBaseUrl() + "/ringtones/" + AssetsHelper.resolveFileName(item.fileName))
                    val connection = url.openConnection() as HttpsURLConnection
                    connection.sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
                    connection.connectTimeout = 5000
                    // Reading the response code opens the connection. Any code other than 200,
                    // such as 404, gives status 2 without the body being read.
                    if (connection.responseCode != 200) {
                        status = 2
                        return@withContext
                    }
                    val size = connection.contentLength
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    connection.inputStream.use { input ->
                        var n = input.read(buffer)
                        while (n >= 0) {
                            // Throws CancellationException once cancel has been called, which ends
                            // the read between chunks.
                            ensureActive()
                            out.write(buffer, 0, n)
                            // contentLength is -1 when the server sends no length, and then no
                            // progress is reported. For example, with 200000 bytes expected, a
                            // full first 8192-byte chunk gives 8192 * 100 / 200000 = 4 percent.
                            if (size > 0) {
                                val progress = out.size() * 100 / size
                                activity.runOnUiThread { callback.onProgress(progress) }
                            }
                            n = input.read(buffer)
                        }
                    }
                    val data = out.toByteArray()
                    uri = save(activity, item, data)
                    bytes = data
                } catch (e: Exception) {
                    // Rethrown so that a cancelled job ends without reaching onComplete; other
                    // failures only set the status.
                    if (e is CancellationException) throw e
                    status = if (e is IOException) 1 else 3
                }
            }
            callback.onComplete(status, bytes, uri)
        }
    }

    fun cancel() {
        job?.cancel()
    }

    /** From Android 10 the file goes to the shared Ringtones folder; before, to the app's own. */
    private fun save(activity: Activity, item: RingToneListItem, bytes: ByteArray): Uri {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.fileName)
        values.put(MediaStore.MediaColumns.TITLE, item.rName)
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true)
        // On Android 10 and later, the entry is placed through RELATIVE_PATH, and the bytes are
        // written after the insert through the returned Uri. Earlier versions need a real file to
        // exist first, and its path goes in the DATA column.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES)
        } else {
            val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_RINGTONES), item.fileName)
            file.writeBytes(bytes)
            values.put(MediaStore.MediaColumns.DATA, file.path)
        }
        val uri = activity.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        }
        return uri
    }
}
