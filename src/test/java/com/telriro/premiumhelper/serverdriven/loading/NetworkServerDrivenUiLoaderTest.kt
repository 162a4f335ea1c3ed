/*
 * Runs under a German locale and checks the server-driven paywall loader. The server has no German
 * layout, so the English fallback must load, and after that the cache must serve it. A network
 * interceptor records each path and can fail all traffic on demand. The offline lambda tells the
 * loader whether it is offline. The finally block clears the paywall key for later tests.
 */
package com.telriro.premiumhelper.serverdriven.loading

import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.serverdriven.BACKEND_PAYWALL
import com.telriro.premiumhelper.serverdriven.setPaywall
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de")
class NetworkServerDrivenUiLoaderTest {
    @Test
    fun fallsBackToTheEnglishLayoutAndThenServesItFromTheCache() = runBlocking {
        setPaywall(BACKEND_PAYWALL)
        try {
            val context = RuntimeEnvironment.getApplication()
            val helper = PremiumHelper.getInstance()
            val urls = LocalizedUrlResolver(helper.configuration).buildUrls(context)
            // The library's client, with the paths that reach the network noted, and the server gone once [gone] is set
            val requests = CopyOnWriteArrayList<String>()
            val gone = AtomicBoolean()
            // A network interceptor runs only for requests that reach the network. Answers served
            // from the cache are never recorded, and failing here doesn't affect them.
            val client = OkHttpClientFactory.createDefaultClient(context).newBuilder().addNetworkInterceptor { chain ->
                if (gone.get()) throw IOException("server gone")
                requests += chain.request().url.encodedPath
                chain.proceed(chain.request())
            }.build()
            // Read through the lambda on every load, so setting it later takes effect on the next
            // call.
            var offline = false
            val loader = ServerDrivenUiLoaderProvider.createLoader(context, urls.localizedUrl, urls.fallbackUrl, helper.analytics, { offline }, client)
            // Null when the JSON, its texts map or its title is missing, so any failure shows up
            // as an inequality.
            suspend fun title() = (loader.loadJson()?.defaultVariables?.get("texts") as? Map<*, *>)?.get("title")

            // No German layout on the server: the English one is taken.
            assertEquals("Go Premium", title())
            // The German path is tried first and the English path second, and nothing else is
            // requested.
            assertEquals(listOf("/paywall/de.json", "/paywall/en.json"), requests)

            // With the server gone, the cached answers serve, online (for a day) and offline.
            gone.set(true)
            assertEquals("Go Premium", title())
            offline = true
            assertEquals("Go Premium", title())
            // No path was added after the server went away, so both later titles came from the
            // cache.
            assertEquals(2, requests.size)
        } finally {
            setPaywall(null)
        }
    }
}
