package com.evritec.composeremote.component

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Reads size, fill and padding entries from the map (or from its nested "modifier" map) and applies them.
private fun Modifier.buildModifier(
    map: Map<String, Any?>,
    parentWidth: Int,
    parentHeight: Int
): Modifier {
    // When a nested "modifier" map is present, its resolved contents replace the outer map for
    // every lookup below, so size, fill and padding keys at the outer level are then ignored.
    var mapLookupData = map
    val modifierData = readValue<Map<String, Any?>>(map, "modifier")
    modifierData?.let { m ->
        val mapModifier = ValueResolver.resolveValue(m, mapLookupData, "modifier".startsWith("gradient"))
        mapLookupData = mapModifier
    }

    val width = readValue<Int>(mapLookupData, "width")?.let { w ->
        val widthValue = ValueResolver.resolveValue(w, mapLookupData, "width".startsWith("gradient"))
        widthValue
    }
    val height = readValue<Int>(mapLookupData, "height")?.let { w ->
        val heightValue = ValueResolver.resolveValue(w, mapLookupData, "height".startsWith("gradient"))
        heightValue
    }
    val size = readValue<Int>(mapLookupData, "size")?.let { w ->
        val sizeValue = ValueResolver.resolveValue(w, mapLookupData, "size".startsWith("gradient"))
        sizeValue
    }
    val fillMaxWidth = readValue<Boolean>(mapLookupData, "fillMaxWidth")?.let { w ->
        val fillmaxWidthValue = ValueResolver.resolveValue(w, mapLookupData, "fillMaxWidth".startsWith("gradient"))
        fillmaxWidthValue
    }
    val fillMaxHeight = readValue<Boolean>(mapLookupData, "fillMaxHeight")?.let { w ->
        val fillmaxHeightValue = ValueResolver.resolveValue(w, mapLookupData, "fillMaxHeight".startsWith("gradient"))
        fillmaxHeightValue
    }
    val fillMaxSize = readValue<Boolean>(mapLookupData, "fillMaxSize")?.let { w ->
        val fillMaxSizeValue = ValueResolver.resolveValue(w, mapLookupData, "fillMaxSize".startsWith("gradient"))
        fillMaxSizeValue
    }
    val padding = readValue<Map<String, Any?>>(mapLookupData, "padding")?.let { w ->
        val paddingValue = ValueResolver.resolveValue(w, mapLookupData, "padding".startsWith("gradient"))
        paddingValue
    }
    // Only this entry uses the parent dimensions; all other values are read as absolute numbers.
    val percentPadding = readValue<Map<String, Any?>>(mapLookupData, "percentPadding")?.let { w ->
        val percentPaddingValue = ValueResolver.resolveValue(w, mapLookupData, "percentPadding".startsWith("gradient"))
        percentPaddingValue
    }

    // Earlier modifiers constrain later ones, so an explicit size wins over the fill flags and
    // over width and height, and padding is applied inside those bounds.
    return this
        .ifNotNull(size, Modifier::applySize)
        .ifNotNull(fillMaxHeight, Modifier::applyFillMaxHeight)
        .ifNotNull(fillMaxWidth, Modifier::applyFillMaxWidth)
        .ifNotNull(fillMaxSize, Modifier::applyFillMaxSize)
        .ifNotNull(height, Modifier::applyHeight)
        .ifNotNull(width, Modifier::applyWidth)
        .ifNotNull(padding) { applyPadding(it) }
        .ifNotNull(percentPadding) { applyPaddingMap(it, parentWidth, parentHeight) }
}

private fun Modifier.applySize(size: Int): Modifier {
    return this then Modifier.size(size.dp)
}

private fun Modifier.applyFillMaxSize(fillMaxSize: Boolean): Modifier {
    // A false flag chains the empty Modifier, which leaves the chain unchanged.
    return this then (if (fillMaxSize) Modifier.fillMaxSize() else Modifier)
}

private fun Modifier.applyFillMaxHeight(fillMaxHeight: Boolean): Modifier {
    return this then (if (fillMaxHeight) Modifier.fillMaxHeight() else Modifier)
}

private fun Modifier.applyFillMaxWidth(fillMaxWidth: Boolean): Modifier {
    return this then (if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier)
}

private fun Modifier.applyWidth(width: Int): Modifier {
    // The raw number is taken as dp, so 120 becomes 120.dp.
    return this then Modifier.width(width.dp)
}

private fun Modifier.applyHeight(height: Int): Modifier {
    return this then Modifier.height(height.dp)
}
