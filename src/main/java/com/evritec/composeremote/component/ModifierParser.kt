/*
 * Turns a loosely typed map into Compose background styling, and also holds a hex colour parser
 * and small padding helpers. backgroundMap works through three levels in order. An optional
 * "modifier" map replaces the input, its "background" map is then required, and from that map it
 * reads "color", "linearGradient" and "cornerRadius". At each level a "{key}" string is replaced
 * by a value from the "variables" map of the map holding the entry, then passed through
 * ValueResolver.resolveValue with that same map as context. Colour strings go to ColorParser and
 * gradient maps go to createLinearGradientBrush.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import color.ColorParser
import lookup.MapLookup

// Values written as "{key}" are looked up in the "variables" entry of the map they belong to.
@Composable
fun Modifier.backgroundMap(map: Map<String, Any?>, darkTheme: Boolean): Modifier {
    val modifier = this
    var effectiveMap = map

    // Resolve nested modifier if it exists
    val modifierResult = runCatching { map["modifier"] }
    // A failing read is printed and then treated like a missing entry, so styling falls back
    // instead of stopping.
    modifierResult.exceptionOrNull()?.let { println("Error: ${it.message} - modifier") }
    val mod = modifierResult.getOrNull()
    @Suppress("UNCHECKED_CAST")
    val nestedModifier = if (mod is String && mod.startsWith("{") && mod.endsWith("}")) {
        // Only the outer braces are stripped, so "{theme.card}" gives the key "theme.card".
        val key = mod.substring(1, mod.lastIndex)
        // Keys holding "#" and plain keys alike take a missing "variables" map as empty.
        if (key.contains("#")) {
            ValueResolver.resolveVariable(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)
        } else {
            MapLookup.findValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)
        }
    } else {
        mod
    } as? Map<String, Any>

    @Suppress("UNCHECKED_CAST")
    effectiveMap = nestedModifier?.let {
        // The third argument is a constant expression over two literals, so it is always false
        // here, as it is in each later resolveValue call. If "modifier" is absent or does not
        // resolve to a map, effectiveMap stays the input map.
        ValueResolver.resolveValue(it, map, "modifier".startsWith("gradient")) as Map<String, Any>?
    } ?: effectiveMap

    // This reads from effectiveMap, so when a nested modifier map was found, the background comes
    // from that resolved map rather than from the outer one.
    val backgroundResult = runCatching { effectiveMap["background"] }
    backgroundResult.exceptionOrNull()?.let { println("Error: ${it.message} - background") }
    val background = backgroundResult.getOrNull()
    @Suppress("UNCHECKED_CAST")
    val bgMap = if (background is String && background.startsWith("{") && background.endsWith("}")) {
        val key = background.substring(1, background.lastIndex)
        if (key.contains("#")) {
            ValueResolver.resolveVariable(effectiveMap["variables"] as? Map<String, Any?> ?: emptyMap(), key)
        } else {
            MapLookup.findValue(effectiveMap["variables"] as? Map<String, Any?> ?: emptyMap(), key)
        }
    } else {
        background
    } as? Map<String, Any>

    @Suppress("UNCHECKED_CAST")
    val resolvedBg = bgMap?.let {
        // Returning here means that a background which does not resolve to a map leaves the
        // receiver untouched, before any colour or radius is read.
        ValueResolver.resolveValue(it, effectiveMap, "background".startsWith("gradient")) as Map<String, Any>?
    } ?: return modifier

    val colorResult = runCatching { resolvedBg["color"] }
    colorResult.exceptionOrNull()?.let { println("Error: ${it.message} - color") }
    val colorRaw = colorResult.getOrNull()
    @Suppress("UNCHECKED_CAST")
    val colorString = if (colorRaw is String && colorRaw.startsWith("{") && colorRaw.endsWith("}")) {
        val key = colorRaw.substring(1, colorRaw.lastIndex)
        if (key.contains("#")) {
            ValueResolver.resolveVariable(resolvedBg["variables"] as? Map<String, Any?> ?: emptyMap(), key)
        } else {
            MapLookup.findValue(resolvedBg["variables"] as? Map<String, Any?> ?: emptyMap(), key)
        }
    } else {
        colorRaw
    } as? String
    val color = colorString?.let {
        ValueResolver.resolveValue(it, resolvedBg, "color".startsWith("gradient")) as String?
    }

    // Both a colour and a gradient may be read at this point; the when at the end decides which
    // one is drawn.
    val linearGradientResult = runCatching { resolvedBg["linearGradient"] }
    linearGradientResult.exceptionOrNull()?.let { println("Error: ${it.message} - linearGradient") }
    val linearGradientRaw = linearGradientResult.getOrNull()
    @Suppress("UNCHECKED_CAST")
    val linearGradientMap = if (linearGradientRaw is String && linearGradientRaw.startsWith("{") && linearGradientRaw.endsWith("}")) {
        val key = linearGradientRaw.substring(1, linearGradientRaw.lastIndex)
        if (key.contains("#")) {
            ValueResolver.resolveVariable(resolvedBg["variables"] as? Map<String, Any?> ?: emptyMap(), key)
        } else {
            MapLookup.findValue(resolvedBg["variables"] as? Map<String, Any?> ?: emptyMap(), key)
        }
    } else {
        linearGradientRaw
    } as? Map<String, Any>
    @Suppress("UNCHECKED_CAST")
    val linearGradient = linearGradientMap?.let {
        ValueResolver.resolveValue(it, resolvedBg, "linearGradient".startsWith("gradient")) as Map<String, Any>?
    }

    val cornerRadiusResult = runCatching { resolvedBg["cornerRadius"] }
    cornerRadiusResult.exceptionOrNull()?.let { println("Error: ${it.message} - cornerRadius") }
    val cornerRadiusRaw = cornerRadiusResult.getOrNull()
    @Suppress("UNCHECKED_CAST")
    val cornerRadiusInt = if (cornerRadiusRaw is String && cornerRadiusRaw.startsWith("{") && cornerRadiusRaw.endsWith("}")) {
        val key = cornerRadiusRaw.substring(1, cornerRadiusRaw.lastIndex)
        // A resolved variable counts only if it is a Number. A numeric string such as "12" gives
        // null, and the radius then falls back to 0.
        val resolved = if (key.contains("#")) {
            ValueResolver.resolveVariable(resolvedBg["variables"] as? Map<String, Any?> ?: emptyMap(), key)
        } else {
            MapLookup.findValue(resolvedBg["variables"] as? Map<String, Any?> ?: emptyMap(), key)
        }
        (resolved as? Number)?.toInt()
    } else {
        (cornerRadiusRaw as? Number)?.toInt()
    } ?: 0
    // Fractional radii are cut by toInt above, so 12.7 gives 12 dp.
    val cornerRadius = ValueResolver.resolveValue(cornerRadiusInt, resolvedBg, "cornerRadius".startsWith("gradient")) as Int

    // A colour wins over a gradient, so with both "color" and "linearGradient" present only the
    // colour is drawn. If the gradient builder returns null, the receiver is returned unchanged.
    return when {
        color != null -> {
            modifier.background(
                color = ColorParser.parse(color, darkTheme),
                shape = RoundedCornerShape(cornerRadius.dp)
            )
        }
        linearGradient != null -> {
            createLinearGradientBrush(linearGradient, darkTheme)?.let { gradientBrush ->
                modifier.background(
                    brush = gradientBrush,
                    shape = RoundedCornerShape(cornerRadius.dp)
                )
            } ?: modifier
        }
        else -> modifier
    }
}

/**
 * The Int is used directly as a dp count, not looked up as a resource, so 8 gives 8.dp on all four
 * sides. The helpers below differ only in which sides get the padding.
 */
private fun paddingAll(modifier: Modifier, dimenRes: Int): Modifier {
    val dp = dimenRes.dp
    return modifier.padding(dp)
}
private fun paddingHorizontal(modifier: Modifier, dimenRes: Int): Modifier {
    val dp = dimenRes.dp
    return modifier.padding(horizontal = dp)
}
private fun paddingVertical(modifier: Modifier, dimenRes: Int): Modifier {
    val dp = dimenRes.dp
    return modifier.padding(vertical = dp)
}

private fun paddingStart(modifier: Modifier, dimenRes: Int): Modifier {
    val dp = dimenRes.dp
    return modifier.padding(start = dp)
}

private fun paddingTop(modifier: Modifier, dimenRes: Int): Modifier {
    val dp = dimenRes.dp
    return modifier.padding(top = dp)
}

private fun paddingEnd(modifier: Modifier, dimenRes: Int): Modifier {
    val dp = dimenRes.dp
    return modifier.padding(end = dp)
}

private fun paddingBottom(modifier: Modifier, dimenRes: Int): Modifier {
    val dp = dimenRes.dp
    return modifier.padding(bottom = dp)
}

/**
 * Returns null instead of throwing for any length other than 3, 4, 6 or 8 once the optional "#" is
 * removed.
 */
fun parseHexColor(colorStr: String): Color? {
    return try {
        var colorStrResult = colorStr
        if (colorStrResult.startsWith("#")) {
            colorStrResult = colorStrResult.substring(1)
        }
        // Short forms double each digit; values are read as ARGB, with opaque alpha added when missing
        when (colorStrResult.length) {
            3 -> {
                val r = colorStrResult[0].toString().repeat(2)
                val g = colorStrResult[1].toString().repeat(2)
                val b = colorStrResult[2].toString().repeat(2)
                // For example, "F0A" becomes "FFFF00AA": opaque, with red FF, green 00 and blue
                // AA.
                Color("FF$r$g$b".toLong(16))
            }
            4 -> {
                val a = colorStrResult[0].toString().repeat(2)
                val r = colorStrResult[1].toString().repeat(2)
                val g = colorStrResult[2].toString().repeat(2)
                val b = colorStrResult[3].toString().repeat(2)
                // For example, "8F0A" becomes "88FF00AA", so the first digit sets alpha to 0x88.
                Color("$a$r$g$b".toLong(16))
            }
            // Six digits are read as RGB, and OR-ing with 0xFF000000 forces full alpha, so
            // "336699" becomes 0xFF336699.
            6 -> Color(colorStrResult.toLong(16) or 0xFF000000L)
            8 -> Color(colorStrResult.toLong(16))
            else -> null
        }
    } catch (_: Exception) {
        // Non-hex characters make toLong throw NumberFormatException, which is caught here, so
        // "#GG0000" gives null.
        null
    }
}
