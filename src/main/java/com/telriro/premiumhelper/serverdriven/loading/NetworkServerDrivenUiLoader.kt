/*
 * Loads a server-driven UI layout as JSON over OkHttp, decodes it into LayoutWithVariables and
 * reports the result to analytics. loadJson switches to the injected dispatcher and times
 * loadWithFallback, which tries the primary URL and then the fallback URL. Each attempt goes
 * through load, which calls cachedOnly again to pick either a cache-only read or a network fetch.
 * Any failure except cancellation, including a decoding error, is reported to analytics and turned
 * into null.
 */
package com.telriro.premiumhelper.serverdriven.loading

import com.evritec.composeremote.component.LayoutWithVariables
import com.telriro.premiumhelper.Analytics
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

class NetworkServerDrivenUiLoader(
    private val okHttpClient: OkHttpClient,
    private val dispatcher: CoroutineDispatcher,
    private val json: Json,
    private val analytics: Analytics,
    private val params: LoaderParams,
) : ServerDrivenUiLoader {

    /**
     * cachedOnly is a suspend lambda that is called again on every load, so the primary and
     * fallback attempts can run in different modes if its answer changes between them.
     */
    class LoaderParams(
        val url: String,
        val fallbackUrl: String,
        val cachedOnly: suspend () -> Boolean,
    )

    /** Result of loading JSON with fallback support. */
    private data class LoadResult(val jsonString: String, val usedUrl: String, val isFallback: Boolean)

    private suspend fun load(url: String): String {
        return if (params.cachedOnly()) {
            loadFromCache(url)
        } else {
            fetchFromNetwork(url)
        }
    }

    /**
     * Uses a blocking execute, which is acceptable because loadJson has already moved onto the
     * dispatcher. With FORCE_CACHE, OkHttp answers an uncached URL with an unsuccessful 504, which
     * becomes an IOException here and sends loadWithFallback on to the fallback URL.
     */
    private fun loadFromCache(url: String): String {
        val cacheRequest = Request.Builder()
            .url(url)
            .cacheControl(CacheControl.FORCE_CACHE)
            .build()

        return okHttpClient.newCall(cacheRequest).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("No cached response available for URL: $url")
            }
            response.body?.string() ?: throw IOException("Empty response body from cache for URL: $url")
        }
    }

    /**
     * Wraps OkHttp's callback API in a coroutine. maxStale of one day lets OkHttp serve a cached
     * copy up to a day past its freshness instead of going to the network.
     */
    private suspend fun fetchFromNetwork(url: String): String = suspendCancellableCoroutine { continuation ->
        val request = Request.Builder()
            .url(url)
            .cacheControl(
                CacheControl.Builder()
                    .maxStale(1, TimeUnit.DAYS)
                    .build()
            )
            .build()

        val call = okHttpClient.newCall(request)
        // Cancelling the waiting coroutine also cancels the HTTP call, so the request does not
        // keep running with no one to receive it.
        continuation.invokeOnCancellation { 
            call.cancel() 
        }

        call.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                response.use {
                    if (!it.isSuccessful) {
                        // A non-2xx status becomes an IOException so that it is handled like a
                        // network failure; for example, a 404 on the primary URL moves loading to
                        // fallbackUrl.
                        continuation.resumeWithException(IOException("HTTP ${it.code}"))
                        return
                    }
                    // A missing body resumes with an empty string, which then fails decoding in
                    // loadJson and yields null.
                    continuation.resume(it.body?.string() ?: "")
                }
            }
        })
    }

    /**
     * Only an IOException triggers the fallback; any other exception goes straight to loadJson.
     * When both attempts fail, the fallback's exception is rethrown, not the primary's.
     */
    private suspend fun loadWithFallback(url: String, fallbackUrl: String): LoadResult {
        return try {
            val primaryResult = load(url)
            LoadResult(primaryResult, url, isFallback = false)
        } catch (e: IOException) {
            Timber.w(e, "Failed to load from primary URL: $url")
            try {
                Timber.i("Trying fallback URL: $fallbackUrl")
                val fallbackResult = load(fallbackUrl)
                LoadResult(fallbackResult, fallbackUrl, isFallback = true)
            } catch (fallbackException: IOException) {
                Timber.e(fallbackException, "Failed to load from fallback URL: $fallbackUrl")
                throw fallbackException
            }
        }
    }

    override suspend fun loadJson(): LayoutWithVariables? = withContext(dispatcher) {
        try {
            // The measured time covers both attempts, so a primary failure after 800 ms followed
            // by a 200 ms fallback is reported as 1000 ms.
            val startMark = TimeSource.Monotonic.markNow()
            val result = loadWithFallback(params.url, params.fallbackUrl)
            val duration = startMark.elapsedNow()

            val uiDto = json.decodeFromString<LayoutWithVariables>(result.jsonString)
            // The locale comes from the URL that actually served the data, while the prefix always
            // comes from params.url, even after a fallback.
            val locale = extractLocale(result.usedUrl)
            val urlPrefix = LocalizedUrlResolver.getUrlPrefix(params.url)

            analytics.onServerDrivenUiLoaded(locale, duration.inWholeMilliseconds, urlPrefix, result.isFallback)

            uiDto
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (e: Exception) {
            analytics.onServerDrivenUiLoadFailed(e)
            null
        }
    }

    /**
     * Extract locale from URL by taking the last segment before .json extension
     * Example: "https://example.com/ui/en.json" -> "en"
     */
    private fun extractLocale(url: String): String {
        return try {
            // substringBefore cuts at the first dot, so "en.v2.json" yields "en". A last segment
            // with no dot is returned whole.
            url.substringAfterLast('/')
                .substringBefore('.')
        } catch (e: Exception) {
            "en" // fallback
        }
    }
}
