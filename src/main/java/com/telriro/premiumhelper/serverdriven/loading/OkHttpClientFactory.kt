/*
 * Builds OkHttp clients that each have a disk cache under the app's cache directory and timeouts
 * given in seconds. createDefaultClient passes in two interceptors: a header-level logger and a
 * recorder that writes each call's method, URL and status, or its failure, into the debug
 * repository. buildClient adds interceptors in list order as application interceptors, so the
 * logger wraps the debug recorder.
 */
package com.telriro.premiumhelper.serverdriven.loading

import android.content.Context
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.ui.settings.secret.dialog.DebugSection
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

class OkHttpClientFactory {
    companion object {
        private fun createLoggingInterceptor(
            level: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.HEADERS,
        ): HttpLoggingInterceptor {
            return HttpLoggingInterceptor().apply {
                this.level = level
            }
        }

        /** Records each call and its answer (or failure) in the debug panel's Network list. */
        private fun createDebugInterceptor() = Interceptor { chain ->
            val request = chain.request()
            val call = "${request.method} ${request.url}"
            // The repository is looked up through PremiumHelper.getInstance() on each request, not
            // captured when the client is built.
            val debugData = PremiumHelper.getInstance().getDebugRepository()
            val response = try {
                chain.proceed(request)
            } catch (e: IOException) {
                debugData.record(DebugSection.NETWORK, "$call failed: $e")
                // The exception is rethrown after it is recorded, so callers still see the
                // failure, and the loader can switch to its fallback URL.
                throw e
            }
            // Unsuccessful statuses are recorded the same way as successes, only with their code,
            // e.g. "GET <url> 404".
            debugData.record(DebugSection.NETWORK, "$call ${response.code}")
            response
        }

        fun createDefaultClient(context: Context): OkHttpClient {
            return buildClient(
                context = context,
                interceptors = listOf(
                    createLoggingInterceptor(),
                    createDebugInterceptor()
                )
            )
        }

        fun buildClient(
            context: Context,
            interceptors: List<Interceptor>,
            cacheSize: Long = 50 * 1024 * 1024,
            cacheDirName: String = "sdu_cache",
            connectTimeout: Long = 30,
            readTimeout: Long = 30,
            writeTimeout: Long = 30,
        ): OkHttpClient {
            val cache = Cache(File(context.cacheDir, cacheDirName), cacheSize)
            val builder = OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .cache(cache)

            interceptors.forEach { interceptor ->
                builder.addInterceptor(interceptor)
            }

            return builder.build()
        }
    }
}
