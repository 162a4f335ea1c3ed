package com.telriro.premiumhelper.serverdriven

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Serves the backend stand-in's paywall files (stubs/backend/paywall) on loopback, with the
 * backend's address in them pointing here, and sets the paywall path in the remote config.
 */
class PaywallServer : Closeable {
    /** The paths asked for, in order. */
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val base = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/paywall/") { exchange ->
            requests += exchange.requestURI.path
            val file = File("stubs/backend/paywall", exchange.requestURI.path.removePrefix("/paywall/"))
            val body = when {
                !file.isFile -> null
                file.extension == "json" -> file.readText().replace("https://srv1ca.apphost.example:8443", base).toByteArray()
                else -> file.readBytes()
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
        setPaywall("$base/paywall")
    }

    fun stop() = server.stop(0)

    override fun close() {
        stop()
        setPaywall(null)
    }

    private fun setPaywall(url: String?) {
        FirebaseRemoteConfig.setRemoteValues(if (url == null) emptyMap() else mapOf("ph_paywall" to url))
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }
}
