// Stand-in for the app's backend, which cannot be had: its content service (Ultimate) and user-data
// service (UsersData) on HTTPS port 8443, the probe pages (test.html on HTTP port 80, / on HTTPS 443),
// ai_allow.json, the wallpaper previews and ringtones on 443, the AI images on 80 and the server-driven
// paywall's files (paywall/) under /paywall on 8443. It answers from its own catalogue (Catalogue.kt),
// and pushes an AI image's progress and end to the request's token through Cloud Messaging (the
// Messaging stand-in). It listens on the address that the run maps the app's host names to
// (jdk.net.hosts.file), with the certificate in the key store named by the system property
// backend.keystore (both made by build/prepare.sh); the tests start it (src/test/java/backend).
package backend

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Backend private constructor(address: InetAddress, keyStore: String, password: CharArray) {

    /** An answer, and what follows once it is sent. */
    private class Reply(val code: Int, val type: String, val body: ByteArray, val then: () -> Unit = {})

    private val catalogue = Catalogue()
    private val gson = Gson()
    private val pool = Executors.newCachedThreadPool { Thread(it, "backend").apply { isDaemon = true } }
    private val servers: List<HttpServer>

    init {
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, password) } }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE")
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
        // Sets the JDK's TLS up now: its set-up fails once a test has put Robolectric's Conscrypt first.
        ssl.createSSLEngine()
        servers = listOf(8443, 443).map { port ->
            HttpsServer.create(InetSocketAddress(address, port), 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }
        } + HttpServer.create(InetSocketAddress(address, 80), 0)
        servers.forEach {
            it.createContext("/") { exchange -> handle(exchange) }
            it.executor = pool
            it.start()
        }
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            route(exchange.requestURI.path, params(exchange)) ?: Reply(404, TEXT, "not found".toByteArray())
        } catch (e: Refused) {
            Reply(e.code, TEXT, e.message.orEmpty().toByteArray())
        } catch (e: RuntimeException) { // unreadable numbers or JSON
            Reply(400, TEXT, e.toString().toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
        reply.then()
    }

    private fun route(path: String, p: Map<String, String>): Reply? {
        val parts = path.trim('/').split('/')
        return when {
            path == "/" || path == "/test.html" -> Reply(200, "text/html", "<html><body>ok</body></html>".toByteArray())
            path == "/ai_allow.json" -> json(catalogue.aiAllow)
            path.startsWith(ULTIMATE) -> ultimate(path.removePrefix(ULTIMATE), p)
            path.startsWith(USERS) -> users(path.removePrefix(USERS), p)
            parts[0] in setOf("parallax", "pixel4d", "loops") && path.endsWith(".webp") ->
                catalogue.wallpaperImage(parts.last())?.let { Reply(200, WEBP, it) }
            parts[0] == "generated" && path.endsWith(".webp") ->
                catalogue.aiImage(parts.last(), parts.size == 3 && parts[1] == "thmbs")?.let { Reply(200, WEBP, it) }
            parts[0] == "ringtones" && parts.size == 2 -> catalogue.ringtoneSound(parts[1])?.let { Reply(200, "audio/wav", it) }
            parts[0] == "paywall" -> File(PAYWALL, path.removePrefix("/paywall/")).takeIf { it.isFile }?.let {
                Reply(200, if (it.extension == "json") "application/json" else "image/png", it.readBytes())
            }
            else -> null
        }
    }

    /** The content service. Lists take offset (default 0) and limit (default 30). */
    private fun ultimate(name: String, p: Map<String, String>): Reply? = when (name) {
        "getFeatured" -> json(catalogue.featured(p["getUnreleased"] == "true"))
        "newItems" -> json(p["latest"]?.let { catalogue.newerIds(it.toLong()) } ?: page(catalogue.newest(), p))
        "list5" -> json(page(catalogue.wallpapers(p["category"], p["color"], p["search"]), p))
        "addedToMyList" -> text(catalogue.addedToMyList(p.need("id").toInt()))
        "suggest" -> json(page(catalogue.suggest(p["search"].orEmpty()), p))
        "ringTonesList" -> json(page(catalogue.ringtones(p["searchField"]), p))
        "ringTonePop" -> json(page(catalogue.popularRingtones(), p))
        "ailistLazynew" -> json(page(catalogue.aiItems(p["searchField"].orEmpty()), p))
        "requestAi" -> requestAi(p, null)
        "requestAiPost" -> requestAi(p, p["image"]?.takeIf { it.isNotEmpty() }?.toByteArray(Charsets.ISO_8859_1)
            ?: throw Refused(400, "error : no image"))
        else -> null
    }

    /**
     * An AI request, answered at once: "ok : <pending tasks>", only this one, as each image is made on
     * the spot. Then, as the image takes its time (the app has opened its result screen, which
     * listens), its progress and its end are pushed to the token that the request names.
     */
    private fun requestAi(p: Map<String, String>, photo: ByteArray?): Reply {
        val item = catalogue.requestAi(p["description"], p["extraData"], photo)
        val data = mapOf("prompt" to item.description, "file" to "/generated/${item.filename}", "extra" to item.extra)
        return Reply(200, TEXT, "ok : 1".toByteArray()) {
            for (status in listOf("progress:100", "finished")) {
                Thread.sleep(500)
                FirebaseMessaging.deliver(p["firebaseUser"].orEmpty(), AI_ACTION, data + ("status" to status))
            }
        }
    }

    /** The user-data service: backups by the user that the sign-in token stands for. */
    private fun users(name: String, p: Map<String, String>): Reply? = when (name) {
        "restoreUser" -> json(catalogue.restore(catalogue.userOf(p["token"])))
        "addUserItem" -> json(catalogue.backup(catalogue.userOf(p["token"]), p.need("identifier"), p.need("type").toInt(),
            JsonParser.parseString(p.need("data"))))
        "addUserItemsBulk" -> {
            val user = catalogue.userOf(p["token"])
            json(JsonParser.parseString(p.need("mList")).asJsonArray.map {
                val entry = it.asJsonObject
                catalogue.backup(user, entry["identifier"].asString, entry["type"].asInt, entry["data"])
            })
        }
        else -> null
    }

    private fun <T> page(list: List<T>, p: Map<String, String>) =
        list.drop(p["offset"]?.toInt() ?: 0).take(p["limit"]?.toInt() ?: 30)

    private fun Map<String, String>.need(key: String) = this[key] ?: throw Refused(400, "no $key")

    private fun json(value: Any) = Reply(200, "application/json", gson.toJson(value).toByteArray())
    private fun text(value: String) = Reply(200, TEXT, value.toByteArray())

    /** The query's parameters, and a POST's form fields (url-encoded or multipart, a file's bytes one char each). */
    private fun params(exchange: HttpExchange): Map<String, String> {
        val body = exchange.requestBody.readBytes()
        val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        return form(exchange.requestURI.rawQuery.orEmpty()) +
            if (boundary.isEmpty()) form(String(body)) else multipart(String(body, Charsets.ISO_8859_1), boundary)
    }

    private fun form(text: String) = text.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun multipart(body: String, boundary: String) = body.split("--$boundary").mapNotNull { part ->
        val head = part.substringBefore("\r\n\r\n")
        val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1)?.let {
            it to if ("filename=" in head) value else String(value.toByteArray(Charsets.ISO_8859_1))
        }
    }.toMap()

    companion object {
        /** The host the app names for its servers; the address it maps to is where this listens. */
        const val HOST = "srv1ca.apphost.example"
        private const val ULTIMATE = "/Ultimate/rs/UltimateService/"
        private const val USERS = "/UsersData/rs/UserService/"
        private const val TEXT = "text/plain; charset=utf-8"
        private const val WEBP = "image/webp"
        /** The action of the app's AI pushes. */
        private const val AI_ACTION = "mirilor.com.grubl.live.wallpapers3d.aiService"
        /** The server-driven paywall's files, from the folder the runs start in (the project's). */
        private const val PAYWALL = "stubs/backend/paywall"
        private var running: Backend? = null

        /** Starts the stand-in, once: later calls return the one running. */
        @JvmStatic @Synchronized
        fun start(): Backend = running ?: Backend(InetAddress.getByName(HOST),
            System.getProperty("backend.keystore") ?: error("backend.keystore is not set"), "backend".toCharArray())
            .also { running = it }

        @JvmStatic @Synchronized
        fun stop() {
            running?.servers?.forEach { it.stop(0) }
            running?.pool?.shutdown()
            running = null
        }
    }
}
