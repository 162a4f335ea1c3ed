/*
 * Holds a reachability check against the content server. Its Common object holds the ad unit ids,
 * the subscription product ids and the mapping from request error codes to user messages.
 */
package mirilor.com.grubl.live.wallpapers3d.custom

import android.content.Context
import mirilor.com.grubl.live.wallpapers3d.R
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

class Utilities {

    /** True when the content server answers a TCP connection within timeoutMs (call off the main thread). */
    fun checkNetwork(timeoutMs: Int): Boolean {
        return try {
            val url = URL(Servers.getHttpsBaseUrl())
            // URL.port is -1 when the address names no port, and then 8443 is used; the socket
            // closes as soon as it has connected.
            Socket().use { it.connect(InetSocketAddress(url.host, if (url.port > 0) url.port else 8443), timeoutMs) }
            true
        } catch (e: Exception) {
            false
        }
    }

    object Common {
        // The app's ad units (Google's sample ids)
        const val adMobInterstitial = "ca-app-pub-3940256099942544/1033173712"
        const val adMobRewarded = "ca-app-pub-3940256099942544/5224354917"
        const val adMobRaw = "ca-app-pub-3940256099942544/2247696110"

        // The subscription that the shop's subscription card sells, with or without the free-trial
        // wording (pref use_free_trial): the monthly one that Main queries.
        const val SUB_3_MONTHS_100 = "month_sub"
        const val SUB_3_MONTHS_100_3_DAYS_FREE = "month_sub"

        /** The message for a failed request: 1 no connection, 2 the server failed, else anything else. */
        fun getStringForError(code: Int, ctx: Context): String = when (code) {
            // For example, code 2 gives error_server, while 0 or 3 falls through to error_unknown.
            1 -> ctx.getString(R.string.error_network)
            2 -> ctx.getString(R.string.error_server)
            else -> ctx.getString(R.string.error_unknown)
        }
    }
}
