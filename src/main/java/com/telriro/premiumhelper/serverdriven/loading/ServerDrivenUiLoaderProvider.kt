/*
 * Creates network loaders that by default share one lazily built OkHttp client, so they use one
 * connection pool and disk cache.
 */
package com.telriro.premiumhelper.serverdriven.loading

import android.content.Context
import com.telriro.premiumhelper.Analytics
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

class ServerDrivenUiLoaderProvider {
    companion object {
        @Volatile
        private var sharedClient: OkHttpClient? = null

        fun getOrCreateClient(context: Context): OkHttpClient {
            return sharedClient ?: synchronized(this) {
                sharedClient ?: OkHttpClientFactory.createDefaultClient(context).also {
                    sharedClient = it
                }
            }
        }

        // Create a loader with given URL and fallback, using a shared client
        fun createLoader(
            context: Context,
            url: String,
            fallbackUrl: String,
            analytics: Analytics,
            cachedOnly: suspend () -> Boolean,
            okHttpClient: OkHttpClient = getOrCreateClient(context)
        ): ServerDrivenUiLoader {
            val params = NetworkServerDrivenUiLoader.LoaderParams(
                url = url,
                fallbackUrl = fallbackUrl,
                cachedOnly = cachedOnly
            )
            return NetworkServerDrivenUiLoader(
                okHttpClient = okHttpClient,
                dispatcher = Dispatchers.IO,
                json = Json { ignoreUnknownKeys = true },
                analytics = analytics,
                params = params
            )
        }
    }
}
