package mirilor.com.grubl.live.wallpapers3d

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import mirilor.com.grubl.live.wallpapers3d.custom.Servers
import mirilor.com.grubl.live.wallpapers3d.data.LastID
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun Main.getLastID(last_id: Long) {
    lifecycleScope.launch {
        withContext(Dispatchers.IO) {
            var error = false
            try {
                // Parameters are appended straight after baseUrl(), so it must already end where a
                // query string can begin. last_id is numeric and needs no encoding.
                val url = "${Servers.servers.baseUrl()}" +
                        URLEncoder.encode("mPackage", "UTF-8") +
                        "=" +
                        URLEncoder.encode("mirilor.com.grubl.live.wallpapers3d", "UTF-8") +
                        "&" +
                        URLEncoder.encode("key", "UTF-8") +
                        "=" +
                        URLEncoder.encode("YOUR_API_KEY", "UTF-8") +
                        "&" +
                        URLEncoder.encode("latest", "UTF-8") +
                        "=" +
                        last_id
                val urlObject = URL(url)
                val httpsURLConnection = urlObject.openConnection() as HttpsURLConnection
                httpsURLConnection.sslSocketFactory =
                    HttpsURLConnection.getDefaultSSLSocketFactory()
                httpsURLConnection.requestMethod = "GET"
                httpsURLConnection.connectTimeout = 5000
                // Any failure here (connect timeout, HTTP error, malformed JSON) jumps to the
                // catch and leaves the stored ID untouched.
                BufferedReader(InputStreamReader(httpsURLConnection.inputStream)).use { br ->
                    val response = StringBuffer()
                    var line = br.readLine()
                    while (line != null) {
                        response.append(line)
                        line = br.readLine()
                    }
                    br.close()
                    // The body must be a JSON array of LastID, and its first element is taken as
                    // the newest.
                    val last_id_list: MutableList<LastID> = Gson().fromJson(
                        response.toString(),
                        object : TypeToken<MutableList<LastID>>() {}.type
                    )
                    // Remember the server's newest ID only when it is ahead of the known one
                    if (!last_id_list.isEmpty() && last_id_list[0].ID > last_id)
                        // commit() writes synchronously, which is acceptable because this runs on
                        // the IO dispatcher.
                        PreferenceManager.getDefaultSharedPreferences(this@getLastID).edit()
                            .putLong("last_id_from_server", last_id_list[0].ID).commit()
                }
            } catch (ex: Exception) {
                error = true
            }
            if (error) {
                setAdShowing(showing = true)
                runOnUiThread {
                    findViewById<SpinKitView>(R.id.spin_kit).visibility = View.INVISIBLE
                }
            }
            // Runs on success and failure alike. The spinner must be hidden on the main thread,
            // and ads are re-enabled either way.
            runOnUiThread {
                findViewById<SpinKitView>(R.id.spin_kit).visibility = View.INVISIBLE
                setAdShowing(showing = true)
            }
        }
    }
}
