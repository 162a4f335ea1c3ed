/*
 * Loads an image node's picture through coil's shared image loader and draws it, with a
 * transparent placeholder painter standing in until it arrives.
 */
package com.evritec.composeremote.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.platform.LocalContext
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.toBitmap

/** Shows the picture at "url" once coil has loaded it; until then (or if it fails) the space stays clear. */
@Composable
fun Image(map: Map<String, Any?>, modifier: Modifier = Modifier) {
    val url = map.readValue<String>("url")
    val context = LocalContext.current
    // Keyed on url, so a new url drops the old picture at once instead of showing it while the new
    // one loads.
    var bitmap by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // Restarts for each url, cancelling the load still running for the previous one.
    LaunchedEffect(url) {
        if (url != null) {
            val result = SingletonImageLoader.get(context).execute(ImageRequest.Builder(context).data(url).build())
            // A failed request has no image, which leaves the bitmap null and the space
            // transparent.
            bitmap = result.image?.toBitmap()?.asImageBitmap()
        }
    }
    androidx.compose.foundation.Image(
        painter = bitmap?.let { BitmapPainter(it) } ?: ColorPainter(Color.Transparent),
        contentDescription = null,
        modifier = modifier.map(map)
    )
}
