package mirilor.com.grubl.live.wallpapers3d.fragments.aiService

import android.app.WallpaperManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlin.random.Random
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

/**
 * The AI part of the app's backend, for the tests, on a loopback address of its own: requestAi
 * (GET), requestAiPost (multipart) and ailistLazynew over HTTPS on port 8443 (a certificate made
 * for the address, trusted for the test's run), and the AI images on the hosts that the code fixes
 * (ai-proxy, images, ai-images, thumbs .example), reached through a proxy setting. A request is
 * answered [reply]; [complete] then finishes it as the backend would, pushing its progress and end
 * to the request's token through the Messaging stand-in.
 */
class AiStandIn(private val gallery: List<String> = emptyList()) : Closeable {
    /** One request that arrived: its endpoint and its fields (a multipart's image apart). */
    class Call(val endpoint: String, val fields: Map<String, String>, val image: ByteArray?)

    val address = "127.13.${Random.nextInt(1, 255)}.${Random.nextInt(1, 255)}"
    val calls = CopyOnWriteArrayList<Call>()
    var reply = "ok : 0"

    private val keys = File(Files.createTempDirectory("ai-stand-in").toFile(), "keys.p12")
    private val https: HttpsServer
    private val images: HttpServer
    private val savedProxy = ProxySelector.getDefault()
    private val savedFactory: SSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private val savedTrust = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
        .associateWith { System.getProperty(it) }

    init {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "ai", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=$address", "-ext", "SAN=ip:$address", "-keystore", keys.path, "-storetype", "PKCS12",
            "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).start()
        check(made.waitFor() == 0) { made.inputStream.readBytes().decodeToString() }
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(keys).use { load(it, PASS.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASS.toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        https = HttpsServer.create(InetSocketAddress(address, 8443), 0)
        https.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        https.createContext("$SERVICE/requestAi") { answer(it, "requestAi", query(it.requestURI.rawQuery)) }
        https.createContext("$SERVICE/requestAiPost") { ex -> multipart(ex).let { answer(ex, "requestAiPost", it.first, it.second) } }
        https.createContext("$SERVICE/ailistLazynew") { list(it) }
        https.start()
        images = HttpServer.create(InetSocketAddress(address, 0), 0)
        images.createContext("/") { ex -> send(ex, 200, png(ex.requestURI.path.substringAfterLast('/'))) }
        images.start()
        // The app's HTTPS clients trust the certificate; its fixed image hosts go to the image server.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
        System.setProperty("javax.net.ssl.trustStore", keys.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(address, images.address.port))
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                listOf(if (uri.scheme == "http" && uri.host.orEmpty().endsWith(".example")) proxy else Proxy.NO_PROXY)
            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
    }

    /** The servers setting (remote config's "servers") that points the app at this backend. */
    val serversSetting get() = """[{"ID":"AI","ip":"$address","lat":0.0,"lng":0.0}]"""

    /** Finishes a request: its progress, then its end, pushed to its token; the image is [file]. */
    fun complete(call: Call, file: String) {
        val data = mapOf("prompt" to call.fields.getValue("description"), "file" to file, "extra" to call.fields.getValue("extraData"))
        for (status in listOf("progress:100", "finished")) {
            FirebaseMessaging.getInstance().deliver(call.fields.getValue("firebaseUser"), ACTION, data + ("status" to status))
        }
    }

    private fun answer(ex: HttpExchange, endpoint: String, fields: Map<String, String>, image: ByteArray? = null) {
        calls.add(Call(endpoint, fields, image))
        send(ex, 200, reply.toByteArray())
    }

    private fun list(ex: HttpExchange) {
        val q = query(ex.requestURI.rawQuery)
        val page = gallery.drop(q.getValue("offset").toInt()).take(q.getValue("limit").toInt())
        val hits = page.map { name ->
            """{"_id":${gallery.indexOf(name)},"_source":{"description":"${describe(name)}","filename":"$name","extra":"Anime"}}"""
        }
        send(ex, 200, com.google.gson.Gson().toJson(hits).toByteArray())
    }

    override fun close() {
        https.stop(0)
        images.stop(0)
        ProxySelector.setDefault(savedProxy)
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory)
        savedTrust.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

    companion object {
        const val ACTION = "mirilor.com.grubl.live.wallpapers3d.aiService"
        private const val SERVICE = "/Ultimate/rs/UltimateService"
        private const val PASS = "stand-in"

        fun describe(name: String) = "Dream " + name.substringBefore('.')

        /** The colour that the image of a file name is painted in. */
        fun colorOf(name: String): Int = 0xFF000000.toInt() or (name.hashCode() and 0xFFFFFF)

        /** A PNG of one colour, the file name's (60x120 unless told). */
        fun png(name: String, width: Int = 60, height: Int = 120): ByteArray {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, colorOf(name))
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }

        private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }

        private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        /** A multipart/form-data body: its text fields, and the bytes of its "image" part. */
        private fun multipart(ex: HttpExchange): Pair<Map<String, String>, ByteArray?> {
            val boundary = "--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
            val body = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1)
            val fields = HashMap<String, String>()
            var image: ByteArray? = null
            for (part in body.split(boundary).drop(1).dropLast(1)) {
                val head = part.substringBefore("\r\n\r\n")
                val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                val name = Regex("name=\"([^\"]*)\"").find(head)!!.groupValues[1]
                if (name == "image") image = value.toByteArray(Charsets.ISO_8859_1) else fields[name] = String(value.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            }
            return fields to image
        }
    }
}

/** MediaStore for the tests: its images table in SQLite and each image's file, under authority "media". */
class MediaStoreStandIn : ContentProvider() {
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT)")
        }
    }

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("images", null, values))
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("images", projection, selection, args, null, null, sort)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    /** The file of a saved image. */
    fun file(uri: Uri) = File(context!!.cacheDir, "media-" + ContentUris.parseId(uri))

    /** The saved images: display name, relative path and the row's Uri. */
    fun saved(): List<Triple<String, String, Uri>> = db.query("images", null, null, null, null, null, "_id").use { c ->
        generateSequence { if (c.moveToNext()) c else null }.map {
            Triple(it.getString(1), it.getString(3), ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(0)))
        }.toList()
    }
}

/**
 * WallpaperManager for the tests: Robolectric's own shadow of it needs a class that SDK 35 lacks, so
 * this one stands in and keeps the bitmap that is set.
 */
@Implements(WallpaperManager::class)
class WallpaperStandIn {
    @Implementation
    fun setBitmap(bitmap: Bitmap?) {
        wallpaper = bitmap
    }

    companion object {
        var wallpaper: Bitmap? = null
        private var instance: WallpaperManager? = null

        @JvmStatic
        @Implementation
        fun getInstance(context: Context): WallpaperManager =
            instance ?: Shadow.newInstanceOf(WallpaperManager::class.java).also { instance = it }
    }
}
