package com.evritec.composeremote.component

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mapping.MapLookup

// -------------------------------------------------------------------------
// Widget-type-specific padding
// -------------------------------------------------------------------------

fun Modifier.applyPadding2(paddingMap: Map<String, Any?>): Modifier {
    // A key that is absent or not numeric resolves to null and adds no padding for that side.
    val allValue = paddingMap.resolvePaddingValue("all")
        ?.let { ValueResolver.applyGradient(it, paddingMap, "all".startsWith("gradient")) }
    val horizontalValue = paddingMap.resolvePaddingValue("horizontal")
        ?.let { ValueResolver.applyGradient(it, paddingMap, "horizontal".startsWith("gradient")) }
    val verticalValue = paddingMap.resolvePaddingValue("vertical")
        ?.let { ValueResolver.applyGradient(it, paddingMap, "vertical".startsWith("gradient")) }
    val startValue = paddingMap.resolvePaddingValue("start")
        ?.let { ValueResolver.applyGradient(it, paddingMap, "start".startsWith("gradient")) }
    val topValue = paddingMap.resolvePaddingValue("top")
        ?.let { ValueResolver.applyGradient(it, paddingMap, "top".startsWith("gradient")) }
    val endValue = paddingMap.resolvePaddingValue("end")
        ?.let { ValueResolver.applyGradient(it, paddingMap, "end".startsWith("gradient")) }
    val bottomValue = paddingMap.resolvePaddingValue("bottom")
        ?.let { ValueResolver.applyGradient(it, paddingMap, "bottom".startsWith("gradient")) }

    var modifier = this
    // Each padding call wraps the previous one, so sides add up: all=8 plus start=4 gives 12dp at
    // the start and 8dp elsewhere.
    modifier = modifier.applyIfNotNull(allValue) { value -> padding(all = value.dp) }
    modifier = modifier.applyIfNotNull(horizontalValue) { value -> padding(horizontal = value.dp) }
    modifier = modifier.applyIfNotNull(verticalValue) { value -> padding(vertical = value.dp) }
    modifier = modifier.applyIfNotNull(startValue) { value -> padding(start = value.dp) }
    modifier = modifier.applyIfNotNull(topValue) { value -> padding(top = value.dp) }
    modifier = modifier.applyIfNotNull(endValue) { value -> padding(end = value.dp) }
    modifier = modifier.applyIfNotNull(bottomValue) { value -> padding(bottom = value.dp) }
    return modifier
}

// A value written as "{name}" is looked up in the map's "variables" entry.
private fun Map<String, Any?>.resolvePaddingValue(key: String): Int? {
    // If reading the key throws, it is logged and treated as absent.
    val raw: Any? = try { this[key] } catch (e: Throwable) {
        println("Error: ${e.message} - $key")
        null
    }
    // Only a whole "{name}" string is looked up; "x{name}" or "8" falls through and yields null.
    return if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        val name = raw.substring(1, raw.length - 1)
        val resolved = if (name.contains("#")) {
            @Suppress("UNCHECKED_CAST")
            ValueResolver.resolve(this["variables"] as Map<String, Any?>, name)
        } else {
            // When "variables" is missing or not a map, lookup runs against an empty map.
            @Suppress("UNCHECKED_CAST")
            (MapLookup.lookup((this["variables"] as? Map<String, Any?>) ?: emptyMap(), name))
        }
        resolved.toPaddingInt()
    } else {
        raw.toPaddingInt()
    }
}

/**
 * Fractions are truncated toward zero, so 12.7 becomes 12 and -0.5 becomes 0.
 */
private fun Any?.toPaddingInt(): Int? = when (this) {
    is Number -> this.toInt()
    is Int    -> this
    else      -> null
}
