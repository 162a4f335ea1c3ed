package app.network

import coil3.ImageLoader
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import coil3.toUri
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkFetchersTest {
    @Test
    fun fetcherFetchesAnImageOverHttp() {
        val image = byteArrayOf(1, 2, 3, 4)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.png") { it.sendResponseHeaders(200, image.size.toLong()); it.responseBody.use { body -> body.write(image) } }
        server.start()
        try {
            val context = RuntimeEnvironment.getApplication()
            val url = "http://127.0.0.1:${server.address.port}/a.png"
            val fetcher = NetworkFetchers.fetcherFactory().create(url.toUri(), Options(context), ImageLoader(context))!!
            val fetched = runBlocking(Dispatchers.IO) { (fetcher.fetch() as SourceFetchResult).source.source().readByteArray() }
            assertEquals(image.toList(), fetched.toList())
        } finally {
            server.stop(0)
        }
    }
}
