/*
 * Picks the backend servers the app talks to and builds its endpoint URLs. setServersFromConfig
 * parses a JSON server list, finds the device's location from a serialized time-zone table, sorts
 * the servers nearest first, probes the current HTTP and HTTPS server, and then fetches an allow
 * list that decides whether the user's zone is allowed. It reports the outcome to a callback on
 * the main thread. All state lives in companion fields shared by every caller: the sorted list,
 * two indices into it that failed probes move forward, the user zone and the allow result. The URL
 * getters read those fields, falling back to the first configured server or a fixed host while no
 * sorted list exists.
 */
package mirilor.com.grubl.live.wallpapers3d.custom

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import mirilor.com.grubl.live.wallpapers3d.R
import mirilor.com.live.wallpaper.pixel4d.objects.LocaleData
import java.io.ObjectInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Servers {

    /**
     * Captures the generic List<LocaleData> type so Gson can build a typed list from the config
     * JSON.
     */
    class LocaleListToken : TypeToken<List<LocaleData>>()
    /**
     * Reads userZone at the moment compare runs, so sorting must come after the zone lookup;
     * sortedWith is stable, so servers at equal distance keep their config order.
     */
    class ServerDistanceComparator : Comparator<LocaleData> {
        override fun compare(left: LocaleData, right: LocaleData): Int {
            val leftDist = distanceMeters(left.lat, left.lng, userZone.lat, userZone.lng)
            val rightDist = distanceMeters(right.lat, right.lng, userZone.lat, userZone.lng)
            return compareValues(leftDist, rightDist)
        }
    }

    /**
     * result is "" when every step succeeded or "error" when the zone lookup, sort or probes
     * threw; isAllowed is null when the allow list could not be fetched or parsed.
     */
    interface ResultCallback {
        fun onResult(result: String, isAllowed: Boolean?)
    }

    companion object {

        /**
         * Keys are time-zone IDs as returned by TimeZone.getDefault().id; loaded from the raw
         * tzones resource on each configuration pass.
         */
        var zoneMap: HashMap<String, LocaleData>? = null

        /**
         * Points into nearestServers; probes advance it, resetIndices zeroes it, and code reading
         * it wraps it to 0 once it reaches the list size.
         */
        var httpServerIndex = 0
        var httpsServerIndex = 0

        private var preferredIndex: Int = -1
        /**
         * Keeps its previous value until a pass finishes; it becomes null when the allow-list
         * request fails.
         */
        var allowed : Boolean? = false

        /**
         * Replaced by the zone-map entry for the device time zone; if that lookup fails it stays
         * at 0,0 and servers are sorted by distance from there.
         */
        var userZone = LocaleData("Undefined", 0.0, 0.0)

        var configuredServers: MutableList<LocaleData> = mutableListOf()
        /**
         * configuredServers sorted nearest first; each sort assigns a new list rather than
         * changing this one.
         */
        var nearestServers: List<LocaleData> = mutableListOf()

        /**
         * Used as both connect and read timeout by all three requests; each setServersFromConfig
         * call overwrites it.
         */
        private var timeoutMillis: Int = 5000

        /** One pass at a time, in the order of the calls, so the later config is the one that stands. */
        private val configPasses = Dispatchers.IO.limitedParallelism(1)

        /**
         * Host for the user-data endpoints, which ignore the nearest-server choice; set from
         * usersServerIP.
         */
        var serverHost = "srv1ca.apphost.example"



        /**
         * Fetches ai_allow.json from the current HTTPS server as a JSON string array and judges
         * userZone.ID. Rules in order: an "incl/" entry with nothing after the prefix allows all;
         * an "excl/" entry empty after trimming denies all; any include substring match allows;
         * any exclude substring match denies; otherwise only an entry equal to the whole zone ID
         * allows. Any network or parse failure returns null.
         */
        private fun isZoneAllowed(): Boolean? {
            try{
                    if (httpsServerIndex >= nearestServers.size) {
                        httpsServerIndex = 0
                    }


                val url = URL("https://" + nearestServers[httpsServerIndex].ip + "/ai_allow.json")

                    val connection = url.openConnection() as HttpsURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = timeoutMillis
                    connection.readTimeout = timeoutMillis
                    connection.connect()


                    val responseStream = connection.inputStream
                    val response = responseStream.readBytes().toString(Charsets.UTF_8)
                    val gson = Gson()

                    val jsonList = gson.fromJson(response, Array<String>::class.java)


                     val filteredListIncl = jsonList.filter { it.startsWith("incl/" ) }
                     val filteredListExcl = jsonList.filter { it.startsWith("excl/" ) }




                    var wasIncludeFound: Boolean = false
                    var wasExcludeFound: Boolean = false

                    for (i in 0 until filteredListIncl.size) {

                        val item: String = filteredListIncl[i]
                        // The empty check sees s before trimming, while the match below trims one
                        // leading and one trailing space, so "incl/ Europe " matches a zone ID
                        // such as Europe/Berlin.
                        val s: String = item.replace("incl/", "")

                        if(s == "") { //allow all zones
                            return true
                        }


                            // Case-insensitive substring test, so "incl/berlin" matches
                            // Europe/Berlin and "incl/europe" matches every zone under Europe.
                            if ( userZone.ID.lowercase(Locale.ROOT).contains(s.removeSurrounding(" ", " ").lowercase(Locale.ROOT))) {
                                wasIncludeFound = true
                            }

                        }

                        for (i in 0 until filteredListExcl.size) {

                            val item: String = filteredListExcl[i]
                            // Unlike the include path, trimming happens before the empty check
                            // here.
                            val s: String = item.replace("excl/", "").removeSurrounding(" ", " ")

                            if(s == "") { //exclude all zones
                                return false
                            }

                                if ( userZone.ID.lowercase(Locale.ROOT).contains(s.lowercase(Locale.ROOT))) {
                                    wasExcludeFound = true
                                }

                            }


                            // Include results are checked first, so a zone matching both an
                            // include and an exclude entry is allowed; AdManager().show() runs
                            // only on this path.
                            if(wasIncludeFound) {
                                AdManager().show()
                                return true
                            }
                            if(wasExcludeFound) {
                                return false
                            }


                        // Reached only when no prefixed rule matched: "Asia/Tokyo" as a plain
                        // entry allows zone Asia/Tokyo but not Asia/Tokyo_X.
                        var alloowed = false
                        jsonList.forEach { i ->
                            if(i.lowercase(Locale.ROOT).removeSurrounding(" "," ") ==  (userZone.ID.lowercase(Locale.ROOT).removeSurrounding(" "," "))){
                                alloowed = true
                            }
                        }


                        if(alloowed) {
                            val zone = userZone.ID
                            val message = "zone $zone allowed"
                            return true
                        }else {
                            return false
                        }

            }catch (e: Exception){
                e.printStackTrace()
                return null
            }

        }

        /**
         * Haversine with a mean Earth radius of 6371 km, scaled to meters. One degree of latitude
         * apart gives dLat 0.01745 rad, c about 0.01745, so roughly 111,195 m; identical points
         * give 0.
         */
        private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Haversine distance in meters
            val r = 6371
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = kotlin.math.sin(dLat / 2) * kotlin.math.sin(dLat / 2) +
                    kotlin.math.cos(Math.toRadians(lat1)) * kotlin.math.cos(Math.toRadians(lat2)) *
                    kotlin.math.sin(dLon / 2) * kotlin.math.sin(dLon / 2)
            val c = 2 * kotlin.math.atan2(kotlin.math.sqrt(a), kotlin.math.sqrt(1 - a))
            val dist = r * c * 1000.0
            return kotlin.math.sqrt(Math.pow(dist, 2.0) + Math.pow(0.0, 2.0))
        }


        /**
         * Called right after sorting so both indices start at the new nearest server.
         */
        private fun resetIndices() {
            httpsServerIndex = 0
            httpServerIndex = 0

        }

        /**
         * GETs /test.html on port 80 of the current HTTP server. A non-200 reply or any exception
         * moves both indices one step, capped at the last server rather than wrapping: with three
         * servers index 1 goes to 2 and then stays at 2. Moving the HTTPS index too means the
         * HTTPS probe that follows tests the next server.
         */
        private fun probeHttpServer() {
            try {

                if (httpServerIndex >= nearestServers.size) {
                    httpServerIndex = 0
                }

                val url = URL("http://" + nearestServers[httpServerIndex].ip + ":80/test.html")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.connectTimeout = timeoutMillis
                    conn.readTimeout = timeoutMillis
                    conn.connect()
                    val code = conn.responseCode


                        if (code != 200) {
                            httpServerIndex = (httpServerIndex + 1).coerceAtMost(nearestServers.size - 1).coerceAtLeast(0)
                            httpsServerIndex = (httpsServerIndex + 1).coerceAtMost(nearestServers.size - 1)
                        }

            } catch (e: Exception) {
                e.printStackTrace()
                httpServerIndex =
                    (httpServerIndex + 1).coerceAtMost(nearestServers.size - 1).coerceAtLeast(0)
                httpsServerIndex =
                    (httpsServerIndex + 1).coerceAtMost(nearestServers.size - 1)
            }


        }

        /**
         * Same check as probeHttpServer but against the HTTPS root of the current HTTPS server,
         * with the same index stepping on failure.
         */
        private fun probeHttpsServer() {
            try {

                if (httpsServerIndex >= nearestServers.size) {
                    httpsServerIndex = 0
                }
                val url = URL("https://" + nearestServers[httpsServerIndex].ip + "")
                val conn = url.openConnection() as HttpsURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = timeoutMillis
                conn.readTimeout = timeoutMillis
                conn.sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
                conn.connect()
                val code = conn.responseCode


                        if (code != 200) {
                            httpServerIndex = (httpServerIndex + 1).coerceAtMost(nearestServers.size - 1).coerceAtLeast(0)
                            httpsServerIndex = (httpsServerIndex + 1).coerceAtMost(nearestServers.size - 1)
                        }

            } catch (e: Exception) {
                e.printStackTrace()
                httpServerIndex =
                    (httpServerIndex + 1).coerceAtMost(nearestServers.size - 1).coerceAtLeast(0)
                httpsServerIndex =
                    (httpsServerIndex + 1).coerceAtMost(nearestServers.size - 1)
            }


        }

        /**
         * An empty list or an out-of-range index throws and is caught, so the result falls back to
         * the first configured server and then to a fixed host.
         */
        fun getHttpBaseUrl(): String {
            return try { "http://" + nearestServers[httpServerIndex].ip
            } catch (e: Exception) {
                try { "http://" + configuredServers[0].ip
                } catch (e: Exception) {
                    "http://www.apphost.example" }
            }
        }

        fun getHttpsBaseUrl(): String {
            return try { "https://" + nearestServers[httpsServerIndex].ip
            } catch (e: Exception) {
                try { "https://" + configuredServers[0].ip
                } catch (e: Exception) { "https://www.apphost.example" }
            }
        }


        /**
         * The JSON is expected to be an array of LocaleData objects. Steps run in a fixed order
         * because each one reads what the previous set: servers, then user zone, then sort and
         * reset, then probes, then the allow check, and finally the callback.
         */
        fun setServersFromConfig(
            c : Context,
            json: String,
            usersServerIP : String,
            timeout : Int,
            callback : ResultCallback
        ) {

            // Set synchronously, so getters using serverHost see the new host before the
            // background pass ends.
            timeoutMillis = timeout
            serverHost = usersServerIP
            // Launched on Main so the callback runs on the main thread; the blocking work moves to
            // configPasses below.
            GlobalScope.launch(Dispatchers.Main) {

                var res = ""
                withContext(configPasses) {


                // A parse failure is swallowed and leaves the previous server list in place.
                try { configuredServers = Gson().fromJson(json, LocaleListToken().type)
                }  catch (e: Exception) {
                }

                    try {
                        val resources = c.resources
                        val resourceId = R.raw.tzones
                        val inputStream = resources.openRawResource(resourceId)
                        val objectInput = ObjectInputStream(inputStream)
                        // Reads a Java-serialized map. A missing time-zone key makes the !! below
                        // throw, which sets res to "error" and leaves userZone unchanged.
                        zoneMap = objectInput.readObject() as HashMap<String, LocaleData>

                        if (zoneMap != null) {
                            userZone = zoneMap!![TimeZone.getDefault().id]!!
                            // 0,0 is treated as having no location; this writes into the map's own
                            // entry object.
                            if (userZone.lat == 0.0 && userZone.lng == 0.0) {

                                // fall back to a default location

                                userZone.lat = 49.4075
                                userZone.lng = 11.1649
                            }
                        }
                    } catch (e: Exception) {
                        res = "error"
                    }




                        // Runs even when the zone lookup failed, sorting by whatever userZone
                        // holds.
                        try {
                            sortServersByDistance()
                            resetIndices()

                        } catch (e: Exception) {
                            res = "error"
                        }


                        try {

                            probeHttpServer()
                            probeHttpsServer()
                        } catch (e: Exception) {
                            res = "error"
                        }


                        try {

                            // isZoneAllowed catches its own errors and returns null, so this step
                            // never sets res.
                            allowed  = isZoneAllowed()
                        } catch (e: Exception) {
                        }

                }

                // Runs after withContext returns, back on the main thread.
                callback.onResult(res, allowed)

            }
        }

        private fun sortServersByDistance() {
            this.nearestServers = configuredServers.sortedWith(ServerDistanceComparator())
        }

        /**
         * User-data endpoints go to serverHost on port 8443; the trailing "?" expects the caller
         * to append query parameters.
         */
        fun getRestoreUserUrl() : String{
            return "https://" + serverHost + ":8443/UsersData/rs/UserService/restoreUser?"
        }

        /**
         * These endpoints use the current nearest HTTPS server on port 8443 and end in "?" for the
         * caller's query string; getRequestAiPostUrl is the one without it.
         */
        fun getAddedToMyListUrl() : String{
            return getHttpsBaseUrl() + ":8443/Ultimate/rs/UltimateService/addedToMyList?"
        }

        fun getAilistLazyUrl() : String{
            return getHttpsBaseUrl() + ":8443/Ultimate/rs/UltimateService/ailistLazynew?"
        }

        fun getRequestAiUrl() : String{
            return getHttpsBaseUrl() + ":8443/Ultimate/rs/UltimateService/requestAi?"
        }

        fun getRequestAiPostUrl() : String{
            return getHttpsBaseUrl() + ":8443/Ultimate/rs/UltimateService/requestAiPost"
        }

        fun getFeaturedUrl() : String{
            return   getHttpsBaseUrl() + ":8443/Ultimate/rs/UltimateService/getFeatured?"
        }

        fun getNewItemsUrl() : String{
            return getHttpsBaseUrl() + ":8443/Ultimate/rs/UltimateService/newItems?"
        }

        fun getList5Url() : String{
            return getHttpsBaseUrl() + ":8443/Ultimate/rs/UltimateService/list5?"
        }

        fun getRingTonesListUrl() : String{
            return getHttpsBaseUrl() + ":8443/Ultimate/rs/UltimateService/ringTonesList?"
        }

        fun getRingTonePopUrl() : String{
            return getHttpsBaseUrl() + ":8443/Ultimate/rs/UltimateService/ringTonePop?"
        }

        fun getSuggestUrl() : String{
            return getHttpsBaseUrl() + ":8443/Ultimate/rs/UltimateService/suggest?"
        }

        fun getAddUserItemsBulkUrl() : String{
            return "https://" + serverHost + ":8443/UsersData/rs/UserService/addUserItemsBulk?"
        }

        fun getAddUserItemUrl() : String{
            return "https://" + serverHost + ":8443/UsersData/rs/UserService/addUserItem?"
        }

    }
}
