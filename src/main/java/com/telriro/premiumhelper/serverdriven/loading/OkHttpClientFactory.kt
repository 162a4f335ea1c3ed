package com.telriro.premiumhelper.serverdriven.loading

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

class OkHttpClientFactory {
    companion object {
        /**
         * HEADERS logs request and response headers but not bodies.
         */
        private fun createLoggingInterceptor(
            level: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.HEADERS,
        ): HttpLoggingInterceptor {
            return HttpLoggingInterceptor().apply {
                this.level = level
            }
        }

        fun createDefaultClient(context: Context): OkHttpClient {
            return buildClient(
                context = context,
                interceptors = listOf(
                    createLoggingInterceptor()
                )
            )
        }

        /**
         * Interceptors are added as application interceptors in list order. Timeouts are in
         * seconds.
         */
        fun buildClient(
            context: Context,
            interceptors: List<Interceptor>,
            cacheSize: Long = 50 * 1024 * 1024,
            cacheDirName: String = "sdu_cache",
            connectTimeout: Long = 30,
            readTimeout: Long = 30,
            writeTimeout: Long = 30,
        ): OkHttpClient {
            // Stored under the app cache directory, which the system may clear.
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
