package mirilor.com.grubl.live.wallpapers3d

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlin.random.Random

/**
 * A test's content server: HTTPS on port 8443 of a loopback address of its own, answering each
 * request with answer(path, decoded query) (null gives 404). The app finds it through the server
 * list of the remote config, and the test's connections trust its certificate.
 */
class LoopbackServer(private val answer: (String, String) -> String?) : AutoCloseable {
    private val server: HttpsServer
    val host: String

    init {
        val password = "loopback".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { LoopbackServer::class.java.getResourceAsStream("/loopback.p12").use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
        var bound: Pair<String, HttpsServer>? = null
        while (bound == null) {
            val address = "127.0.${Random.nextInt(1, 255)}.${Random.nextInt(2, 255)}"
            bound = try { address to HttpsServer.create(InetSocketAddress(address, 8443), 0) } catch (e: BindException) { null }
        }
        host = bound.first
        server = bound.second
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val body = answer(exchange.requestURI.path, URLDecoder.decode(exchange.requestURI.rawQuery ?: "", "UTF-8"))?.toByteArray()
            if (body == null) exchange.sendResponseHeaders(404, -1) else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }.socketFactory)
        HttpsURLConnection.setDefaultHostnameVerifier { _, _ -> true }
        remoteServers(mapOf("servers" to """[{"ID":"T","ip":"$host","lat":0.0,"lng":0.0}]"""))
    }

    /** Fetched and active already, so that each of Main's config passes reads them. */
    private fun remoteServers(values: Map<String, String>) {
        FirebaseRemoteConfig.setRemoteValues(values)
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    override fun close() {
        server.stop(0)
        remoteServers(emptyMap())
    }
}
