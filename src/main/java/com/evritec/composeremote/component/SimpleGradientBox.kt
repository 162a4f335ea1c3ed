/*
 * Renders a Box whose background is a gradient brush built from string-keyed settings in
 * componentMap. Each setting (colors, type, start and end coordinates, center and radius) is read
 * through safeGet and may be written as a "{name}" placeholder, which is looked up in the map's
 * "variables" entry. The value is then cast to its expected type, with a fixed default if the cast
 * fails, and passed through ValueResolver.resolveValue. The type string picks one of five Compose
 * gradient brushes, and that brush becomes the background after modifier.map(componentMap) has
 * been applied.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.collections.emptyMap
import lookup.MapLookup

/**
 * Keeps no remembered state, so every recomposition re-reads and re-resolves all nine settings
 * from componentMap.
 */
@Composable
fun SimpleGradientBox(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {
    val colorsRaw = componentMap.safeGet("colors")
    // A value counts as a placeholder only if it is a String that both starts with "{" and ends
    // with "}"; anything else, including numbers and lists, passes through unchanged as colorsRaw.
    val colorsResolved = if (colorsRaw is String && colorsRaw.startsWith("{") && colorsRaw.endsWith("}")) {
        // Only the two braces are stripped, so "{brandColors}" yields the variable name
        // brandColors, and any spaces inside the braces stay part of the name.
        val varName = colorsRaw.substring(1, colorsRaw.length - 1)
        // Names containing "#" go to resolveVariable, plain names to MapLookup; both fall back
        // to an empty map.
        if (varName.contains("#")) {
            ValueResolver.resolveVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        } else {
            MapLookup.findValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        }
    } else {
        colorsRaw
    }
    // A resolved value that is not a List makes colors null, and resolvedColors then stays null,
    // so the white-to-black default below is used.
    val colors = colorsResolved as? List<String>
    // The third argument evaluates to false for every key in this function, since none of the key
    // literals starts with "gradient".
    val resolvedColors = colors?.let { ValueResolver.resolveValue(it, componentMap, "colors".startsWith("gradient")) } as List<String>?

    val typeRaw = componentMap.safeGet("type") ?: "Vertical"
    // Type goes through the same placeholder steps as colors, and the seven numeric settings below
    // repeat them with their own defaults.
    val typeResolved = if (typeRaw is String && typeRaw.startsWith("{") && typeRaw.endsWith("}")) {
        val varName = typeRaw.substring(1, typeRaw.length - 1)
        if (varName.contains("#")) {
            ValueResolver.resolveVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        } else {
            MapLookup.findValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        }
    } else {
        typeRaw
    }
    // A placeholder that resolves to null or to a non-String falls back to "Vertical", the same
    // default used when the key is missing.
    val type = typeResolved as? String ?: "Vertical"
    // The hard cast to String, and to Float for the numbers below, throws ClassCastException if
    // resolveValue returns another type.
    val resolvedType = ValueResolver.resolveValue(type, componentMap, "type".startsWith("gradient")) as String
    
    val startXRaw = componentMap.safeGet("startX") ?: 0.0f
    val startXResolved = if (startXRaw is String && startXRaw.startsWith("{") && startXRaw.endsWith("}")) {
        val varName = startXRaw.substring(1, startXRaw.length - 1)
        if (varName.contains("#")) {
            ValueResolver.resolveVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        } else {
            MapLookup.findValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        }
    } else {
        startXRaw
    }
    // Any Number is accepted and converted, so an Int 12 or a Double 12.0 both give 12f, while a
    // numeric string such as "12" is not a Number and gives the 0f default.
    val startX = (startXResolved as? Number)?.toFloat() ?: 0.0f
    val resolvedStartX = ValueResolver.resolveValue(startX, componentMap, "startX".startsWith("gradient")) as Float
    
    val startYRaw = componentMap.safeGet("startY") ?: 0.0f
    val startYResolved = if (startYRaw is String && startYRaw.startsWith("{") && startYRaw.endsWith("}")) {
        val varName = startYRaw.substring(1, startYRaw.length - 1)
        if (varName.contains("#")) {
            ValueResolver.resolveVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        } else {
            MapLookup.findValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        }
    } else {
        startYRaw
    }
    val startY = (startYResolved as? Number)?.toFloat() ?: 0.0f
    val resolvedStartY = ValueResolver.resolveValue(startY, componentMap, "startY".startsWith("gradient")) as Float
    
    val endXRaw = componentMap.safeGet("endX") ?: 0.0f
    val endXResolved = if (endXRaw is String && endXRaw.startsWith("{") && endXRaw.endsWith("}")) {
        val varName = endXRaw.substring(1, endXRaw.length - 1)
        if (varName.contains("#")) {
            ValueResolver.resolveVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        } else {
            MapLookup.findValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        }
    } else {
        endXRaw
    }
    val endX = (endXResolved as? Number)?.toFloat() ?: 0.0f
    val resolvedEndX = ValueResolver.resolveValue(endX, componentMap, "endX".startsWith("gradient")) as Float
    
    // endY defaults to positive infinity, which Compose gradients treat as the bottom edge of the
    // drawing area, so a default Vertical box spans its full height.
    val endYRaw = componentMap.safeGet("endY") ?: Float.POSITIVE_INFINITY
    val endYResolved = if (endYRaw is String && endYRaw.startsWith("{") && endYRaw.endsWith("}")) {
        val varName = endYRaw.substring(1, endYRaw.length - 1)
        if (varName.contains("#")) {
            ValueResolver.resolveVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        } else {
            MapLookup.findValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        }
    } else {
        endYRaw
    }
    val endY = (endYResolved as? Number)?.toFloat() ?: Float.POSITIVE_INFINITY
    val resolvedEndY = ValueResolver.resolveValue(endY, componentMap, "endY".startsWith("gradient")) as Float
    
    // The 0.5f center defaults only take effect when exactly one center key is present; with both
    // keys missing, the brushes get Offset.Unspecified through noCenter. noCenter checks the raw
    // keys, so a placeholder that resolves to null still counts as present.
    val centerXRaw = componentMap.safeGet("centerX") ?: 0.5f
    val centerXResolved = if (centerXRaw is String && centerXRaw.startsWith("{") && centerXRaw.endsWith("}")) {
        val varName = centerXRaw.substring(1, centerXRaw.length - 1)
        if (varName.contains("#")) {
            ValueResolver.resolveVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        } else {
            MapLookup.findValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        }
    } else {
        centerXRaw
    }
    val centerX = (centerXResolved as? Number)?.toFloat() ?: 0.5f
    val resolvedCenterX = ValueResolver.resolveValue(centerX, componentMap, "centerX".startsWith("gradient")) as Float
    
    val centerYRaw = componentMap.safeGet("centerY") ?: 0.5f
    val centerYResolved = if (centerYRaw is String && centerYRaw.startsWith("{") && centerYRaw.endsWith("}")) {
        val varName = centerYRaw.substring(1, centerYRaw.length - 1)
        if (varName.contains("#")) {
            ValueResolver.resolveVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        } else {
            MapLookup.findValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        }
    } else {
        centerYRaw
    }
    val centerY = (centerYResolved as? Number)?.toFloat() ?: 0.5f
    val resolvedCenterY = ValueResolver.resolveValue(centerY, componentMap, "centerY".startsWith("gradient")) as Float
    
    // Radius is in pixels, not a fraction of the box, so the 100f default draws the same ring size
    // on any box.
    val radiusRaw = componentMap.safeGet("radius") ?: 100f
    val radiusResolved = if (radiusRaw is String && radiusRaw.startsWith("{") && radiusRaw.endsWith("}")) {
        val varName = radiusRaw.substring(1, radiusRaw.length - 1)
        if (varName.contains("#")) {
            ValueResolver.resolveVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        } else {
            MapLookup.findValue(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), varName)
        }
    } else {
        radiusRaw
    }
    val radius = (radiusResolved as? Number)?.toFloat() ?: 100f
    val resolvedRadius = ValueResolver.resolveValue(radius, componentMap, "radius".startsWith("gradient")) as Float

    // The background is appended to the chain returned by map rather than to the incoming
    // modifier, so the modifiers built from componentMap come first.
    val boxModifier = modifier.map(componentMap)
    // Unparseable colors are skipped; without a color list a two-color default is used
    // (likewise with fewer than two usable colors, which no gradient can draw)
    val gradientColors = resolvedColors?.mapNotNull { parseHexColor(it) }?.takeIf { it.size > 1 } ?: listOf(Color.White, Color.Black)
    // The brushes take the center in pixels: without centerX and centerY it is left unspecified,
    // which they draw at the middle of the box.
    val noCenter = componentMap.safeGet("centerX") == null && componentMap.safeGet("centerY") == null

    // Matching on the type is exact and case sensitive, so "horizontal" or any unknown name falls
    // to the else branch: a top-to-bottom gradient that ignores every coordinate. Linear takes the
    // start and end values of both axes, so with all defaults it runs from (0, 0) straight down to
    // the bottom edge. With only centerX set to 200, noCenter is false, and Radial and Sweep
    // center at (200, 0.5) pixels because centerY keeps its 0.5f default.
    Box(modifier = boxModifier.background(
        brush = when (resolvedType) {
            "Horizontal" -> Brush.horizontalGradient(
                colors = gradientColors,
                startX = resolvedStartX,
                endX = resolvedEndX
            )
            "Vertical" -> Brush.verticalGradient(
                colors = gradientColors,
                startY = resolvedStartY,
                endY = resolvedEndY
            )
            "Radial" -> Brush.radialGradient(
                colors = gradientColors,
                center = if (noCenter) Offset.Unspecified else Offset(
                    x = resolvedCenterX,
                    y = resolvedCenterY
                ),
                radius = resolvedRadius
            )
            "Linear" -> Brush.linearGradient(
                colors = gradientColors,
                start = Offset(resolvedStartX, resolvedStartY),
                end = Offset(resolvedEndX, resolvedEndY)
            )
            "Sweep" -> Brush.sweepGradient(
                colors = gradientColors,
                center = if (noCenter) Offset.Unspecified else Offset(resolvedCenterX, resolvedCenterY),
            )
            else -> Brush.verticalGradient(gradientColors)
        }
    ))
}

// Reads a value from the map, printing and swallowing any failure
private fun Map<String, Any?>.safeGet(key: String): Any? =
    runCatching { this[key] }
        .onFailure { println("Error: ${it.message} - $key") }
        .getOrNull()
