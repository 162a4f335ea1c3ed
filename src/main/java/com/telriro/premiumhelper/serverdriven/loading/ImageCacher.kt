/*
 * Fetches the image files named in a server-driven layout's default "assets" variable through a
 * Coil ImageLoader. The asset URIs are filtered to image extensions, one request per URI is
 * enqueued on the given dispatcher, and the call suspends until every request has produced a
 * result.
 */
package com.telriro.premiumhelper.serverdriven.loading

import android.content.Context

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.decode.BitmapFactoryDecoder
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.ImageResult

import com.evritec.composeremote.component.LayoutWithVariables

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

class ImageCacher(private val context: Context,
                   private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val imageLoader: ImageLoader = SingletonImageLoader.get(context)
) {

    suspend fun fetchAndCacheImages(layoutWithVariables: LayoutWithVariables): List<ImageResult> = withContext(dispatcher) {
        val assets = layoutWithVariables.defaultVariables["assets"] as? Map<*, *>
        // A missing "assets" entry, or one that is not a map, returns an empty list without
        // issuing any requests.
        if (assets == null) return@withContext emptyList()

        // Keep only asset values that point to an image file
        val imageUris = assets.map { (_, value) ->
            val asset = value as? Map<*, *>
            // A non-null "value" that is not a String makes this cast throw.
            val uri = asset?.get("value") as String?
            if (uri != null) {
                // This is a substring test anywhere in the URI, not only at the end, so
                // "a.jpg?w=1" is kept.
                if (uri.contains("jpg") || uri.contains("png") || uri.contains("jpeg") || uri.contains("svg")) uri else null
            } else {
                null
            }
        }.filterNotNull()


        imageUris.map { uri ->
            val request = ImageRequest.Builder(context)
                .data(uri)
                .memoryCachePolicy(CachePolicy.DISABLED)
                .decoderFactory(BitmapFactoryDecoder.Factory())
                .build()

            // Each job yields one ImageResult, and awaitAll returns them in the same order as
            // imageUris.
            imageLoader.enqueue(request).job
        }.awaitAll()
    }

}
