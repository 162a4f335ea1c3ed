package com.evritec.composeremote.component

import L.e_2

import color.ColorParser
import lookup.MapLookup
import pairs.PairBuilder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.F_2
import androidx.compose.runtime.S0_2
import androidx.compose.ui.graphics.e0_2
import androidx.compose.ui.graphics.o0_2

private val booleanState: S0_2<Boolean> = F_2.h { createBoolean() }

// Reads [key], resolves "{...}" references against the map's "variables" and converts the result to [T].
inline fun <reified T> Map<*, *>.value(key: String): T? {
    val silentChannel = runCatching { this[key] }
        .onFailure { println("Error: ${it.message} - $key") }
        .getOrNull()
        .takeIf { it != null || containsKey(key) }

    val possibleVariableOrValue = if (silentChannel is String && silentChannel.startsWith("{") && silentChannel.endsWith("}")) {
        // Drops only the outer braces: "{a.b}" becomes "a.b".
        val actualKey = silentChannel.substring(1, silentChannel.lastIndex)
        if (actualKey.contains("#")) {
            // Unlike the path branch, this cast throws if "variables" is missing or not a map.
            ModifierResolver.resolveVariable(this["variables"] as Map<String, Any?>, actualKey)
        } else {
            MapLookup.resolvePath((this["variables"] as? Map<String, Any?>) ?: emptyMap<String, Any?>(), actualKey)
        }
    } else {
        silentChannel
    }
    // Numbers convert to the requested numeric type, so a stored Int 2 read as Float gives 2.0f;
    // any other mismatch yields null.
    val gv = when(T::class) {
        Float::class -> if (possibleVariableOrValue is Number) possibleVariableOrValue.toFloat() as T else possibleVariableOrValue as? T
        Double::class -> if (possibleVariableOrValue is Number) possibleVariableOrValue.toDouble() as T else possibleVariableOrValue as? T
        Int::class -> if (possibleVariableOrValue is Number) possibleVariableOrValue.toInt() as T else possibleVariableOrValue as? T
        Long::class -> if (possibleVariableOrValue is Number) possibleVariableOrValue.toLong() as T else possibleVariableOrValue as? T
        else -> possibleVariableOrValue as? T
    }

    return gv
}

@Composable
fun createLinearGradientBrush(gradientMap: Map<String, Any?>, isSupportAlpha: Boolean): e0_2? {
    return try {
        val colorStops = gradientMap.value<List<Map<*, *>>>("colorStops")?.let {
            // The third argument is always false, since none of these keys start with "gradient".
            ModifierResolver.resolveValue(it, gradientMap, "colorStops".startsWith("gradient"))
        }
        val start = gradientMap.value<Map<*, *>>("start")?.let {
            ModifierResolver.resolveValue(it, gradientMap, "start".startsWith("gradient"))
        }
        val end = gradientMap.value<Map<*, *>>("end")?.let {
            ModifierResolver.resolveValue(it, gradientMap, "end".startsWith("gradient"))
        }

        val stops = colorStops?.map { gradientColor ->
            val p = gradientColor.value<Number>("position")?.let {
                ModifierResolver.resolveValue(it, gradientColor, "position".startsWith("gradient"))
            }
            val stringColor = gradientColor.value<String>("color")?.let {
                ModifierResolver.resolveValue(it, gradientColor, "color".startsWith("gradient"))
            }
            // A stop lacking a position or a color is dropped.
            if (p != null && stringColor != null) {
                val resolved = ColorParser.parse(stringColor, isSupportAlpha)
                PairBuilder.pairOf(p.toFloat(), o0_2.h(resolved))
            } else {
                null
            }
        }?.filterNotNull()

        // Missing coordinates default to 0 for start and positive infinity for end.
        val startX = (start?.get("x") as? Number)?.toFloat() ?: 0f
        val startY = (start?.get("y") as? Number)?.toFloat() ?: 0f
        val endX = (end?.get("x") as? Number)?.toFloat() ?: Float.POSITIVE_INFINITY
        val endY = (end?.get("y") as? Number)?.toFloat() ?: Float.POSITIVE_INFINITY

        // With no usable stops no brush is built and null is returned.
        stops?.takeIf { it.isNotEmpty() }?.let {
            e0_2.b.f(
                colorStops = *it.toTypedArray(),
                start = e_2.e((startX.toRawBits().toLong() shl 32) or (startY.toRawBits().toLong() and 0xFFFFFFFFL)),
                end = e_2.e((endX.toRawBits().toLong() shl 32) or (endY.toRawBits().toLong() and 0xFFFFFFFFL))
            )
        }
    } catch (e: Throwable) {
        // Any failure, including a color that fails to parse, yields no brush.
        null
    }
}
