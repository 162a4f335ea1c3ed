package com.evritec.composeremote.component

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import color.asColor
import mapping.robustGetNested

// Values written as "{key}" are looked up in the "variables" entry of the map they belong to.
@Composable
fun Modifier.backgroundMap(map: Map<String, Any>, hasDataBinding: Boolean): Modifier {
    val modifier = this
    var effectiveMap = map

    // Resolve nested modifier if it exists
    val modifierResult = runCatching { map["modifier"] }
    modifierResult.exceptionOrNull()?.let { println("Error: ${it.message} - modifier") }
    val mod = modifierResult.getOrNull()
    @Suppress("UNCHECKED_CAST")
    val nestedModifier = if (mod is String && mod.startsWith("{") && mod.endsWith("}")) {
        // Strips the braces, so "{primary}" becomes the key "primary".
        val key = mod.substring(1, mod.lastIndex)
        // Keys starting with "#" need a "variables" map; the cast here is not wrapped in
        // runCatching.
        if (key.startsWith("#")) {
            resolveColorString(map["variables"] as Map<String, Any?>, key)
        } else {
            (map["variables"] as? Map<String, Any?> ?: emptyMap()).robustGetNested(key)
        }
    } else {
        mod
    } as? Map<String, Any>

    @Suppress("UNCHECKED_CAST")
    effectiveMap = nestedModifier?.let {
        // The literal "modifier" never starts with "gradient", so this always passes false. The
        // same holds for each later call.
        resolveNestedMap(it, map, "modifier".startsWith("gradient")) as Map<String, Any>?
    } ?: effectiveMap

    // A failed lookup is logged and treated as an absent entry, not rethrown.
    val backgroundResult = runCatching { effectiveMap["background"] }
    backgroundResult.exceptionOrNull()?.let { println("Error: ${it.message} - background") }
    val background = backgroundResult.getOrNull()
    @Suppress("UNCHECKED_CAST")
    val bgMap = if (background is String && background.startsWith("{") && background.endsWith("}")) {
        val key = background.substring(1, background.lastIndex)
        if (key.startsWith("#")) {
            resolveColorString(effectiveMap["variables"] as Map<String, Any?>, key)
        } else {
            (effectiveMap["variables"] as? Map<String, Any?> ?: emptyMap()).robustGetNested(key)
        }
    } else {
        background
    } as? Map<String, Any>

    @Suppress("UNCHECKED_CAST")
    val resolvedBg = bgMap?.let {
        resolveNestedMap(it, effectiveMap, "background".startsWith("gradient")) as Map<String, Any>?
    } ?: return modifier

    val colorResult = runCatching { resolvedBg["color"] }
    colorResult.exceptionOrNull()?.let { println("Error: ${it.message} - color") }
    val colorRaw = colorResult.getOrNull()
    @Suppress("UNCHECKED_CAST")
    val colorString = if (colorRaw is String && colorRaw.startsWith("{") && colorRaw.endsWith("}")) {
        val key = colorRaw.substring(1, colorRaw.lastIndex)
        if (key.startsWith("#")) {
            resolveColorString(resolvedBg["variables"] as Map<String, Any?>, key)
        } else {
            (resolvedBg["variables"] as? Map<String, Any?> ?: emptyMap()).robustGetNested(key)
        }
    } else {
        colorRaw
    } as? String
    // Only a String result counts as a colour; a non-string from a variable leaves color null.
    val color = colorString?.let {
        resolveNestedMap(it, resolvedBg, "color".startsWith("gradient")) as String?
    }

    val linearGradientResult = runCatching { resolvedBg["linearGradient"] }
    linearGradientResult.exceptionOrNull()?.let { println("Error: ${it.message} - linearGradient") }
    val linearGradientRaw = linearGradientResult.getOrNull()
    @Suppress("UNCHECKED_CAST")
    val linearGradientMap = if (linearGradientRaw is String && linearGradientRaw.startsWith("{") && linearGradientRaw.endsWith("}")) {
        val key = linearGradientRaw.substring(1, linearGradientRaw.lastIndex)
        if (key.startsWith("#")) {
            resolveColorString(resolvedBg["variables"] as Map<String, Any?>, key)
        } else {
            (resolvedBg["variables"] as? Map<String, Any?> ?: emptyMap()).robustGetNested(key)
        }
    } else {
        linearGradientRaw
    } as? Map<String, Any>
    @Suppress("UNCHECKED_CAST")
    val linearGradient = linearGradientMap?.let {
        resolveNestedMap(it, resolvedBg, "linearGradient".startsWith("gradient")) as Map<String, Any>?
    }

    val cornerRadiusResult = runCatching { resolvedBg["cornerRadius"] }
    cornerRadiusResult.exceptionOrNull()?.let { println("Error: ${it.message} - cornerRadius") }
    val cornerRadiusRaw = cornerRadiusResult.getOrNull()
    @Suppress("UNCHECKED_CAST")
    val cornerRadiusInt = if (cornerRadiusRaw is String && cornerRadiusRaw.startsWith("{") && cornerRadiusRaw.endsWith("}")) {
        val key = cornerRadiusRaw.substring(1, cornerRadiusRaw.lastIndex)
        val resolved = if (key.startsWith("#")) {
            resolveColorString(resolvedBg["variables"] as Map<String, Any?>, key)
        } else {
            (resolvedBg["variables"] as? Map<String, Any?> ?: emptyMap()).robustGetNested(key)
        }
        (resolved as? Number)?.toInt()
    } else {
        (cornerRadiusRaw as? Number)?.toInt()
    } ?: 0
    val cornerRadius = resolveNestedMap(cornerRadiusInt, resolvedBg, "cornerRadius".startsWith("gradient")) as Int

    // A colour takes precedence; linearGradient is only used when color is null.
    return when {
        color != null -> {
            modifier.background(
                color = color.asColor(hasDataBinding),
                shape = RoundedCornerShape(cornerRadius.dp)
            )
        }
        linearGradient != null -> {
            // If no brush can be built from the gradient map, the modifier is returned without a
            // background.
            createLinearGradientBrush(linearGradient, hasDataBinding)?.let { gradientBrush ->
                modifier.background(
                    brush = gradientBrush,
                    shape = RoundedCornerShape(cornerRadius.dp)
                )
            } ?: modifier
        }
        else -> modifier
    }
}
