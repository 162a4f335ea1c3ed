package com.telriro.premiumhelper.serverdriven.loading

import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.serverdriven.PaywallServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de")
class NetworkServerDrivenUiLoaderTest {
    @Test
    fun fallsBackToTheEnglishLayoutAndThenServesItFromTheCache() = runBlocking {
        PaywallServer().use { server ->
            val context = RuntimeEnvironment.getApplication()
            val helper = PremiumHelper.getInstance()
            val urls = LocalizedUrlResolver(helper.configuration).buildUrls(context)
            var offline = false
            val loader = ServerDrivenUiLoaderProvider.createLoader(
                context, urls.localizedUrl, urls.fallbackUrl, helper.analytics, { offline },
                OkHttpClientFactory.createDefaultClient(context)
            )
            suspend fun title() = (loader.loadJson()?.defaultVariables?.get("texts") as? Map<*, *>)?.get("title")

            // No German layout on the server: the English one is taken.
            assertEquals("Go Premium", title())
            assertEquals(listOf("/paywall/de.json", "/paywall/en.json"), server.requests)

            // With the server gone, the cached answers serve, online (for a day) and offline.
            server.stop()
            assertEquals("Go Premium", title())
            offline = true
            assertEquals("Go Premium", title())
            assertEquals(2, server.requests.size)
        }
    }
}
