package com.evritec.composeremote.component

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import lookup.MapLookup
import kotlin.reflect.KClass

val objectState: ProvidableCompositionLocal<Any?> = compositionLocalOf { createObject() }

val booleanState: ProvidableCompositionLocal<Boolean?> = compositionLocalOf { createBoolean() }

/**
 * The block runs on a fresh Modifier and its result is chained after this one. A null value leaves
 * the receiver unchanged.
 */
fun <T> Modifier.ifNotNull(value: T?, block: Modifier.(T) -> Modifier): Modifier {
    return if (value != null) then(Modifier.block(value)) else this
}

@Composable
fun isDarkTheme(): Boolean {
    // When no value is provided, light theme is assumed.
    val value = booleanState.current ?: false
    return value
}

@Composable
fun Modifier.map(
    map: Map<String, Any?>,
    darkTheme: Boolean = isDarkTheme()
): Modifier {
    // The container size is in pixels and is turned into whole dp. For example, 1080 px at density
    // 2.75 gives 392.7 dp, which becomes 392.
    val windowWidth = LocalWindowInfo.current.containerSize.width
    val windowHeight = LocalWindowInfo.current.containerSize.height
    val p = LocalDensity.current
    val fV2 = Pair(with(p) { windowWidth.toDp() }, with(p) { windowHeight.toDp() })

    val width = fV2.first.value.toInt()
    val height = fV2.second.value.toInt()

    // The order is size, weight, background, then insets. Because the background comes before the
    // padding, it also fills the inset area.
    val size = buildModifier(map, width, height)

    val weight = size.weightMap(map)

    val b = weight.backgroundMap(map, darkTheme)
    val insets = b.insetsMap(map)

    return insets
}

@Composable
fun Modifier.insetsMap(
    map: Map<String, Any?>
): Modifier {
    var current = this

    // Extract modifier values with error handling
    val abc = runCatching { map["modifier"] }
    // A failed read is only printed. The value then counts as null and layout goes on.
    abc.exceptionOrNull()?.let { error ->
        println("Error: ${error.message} - ${"modifier"}")
    }
    val result = abc.getOrNull()
    val fallbackValue = if (result == null && !map.containsKey("modifier")) {
        null
    } else {
        result
    }
    val modifierV = fallbackValue

    // A value wrapped in braces is resolved from the "variables" entry
    val resolvedV: Map<String, Any?>? = if (modifierV is String && modifierV.startsWith("{") && modifierV.endsWith("}")) {
        val br = modifierV.substring(1, modifierV.lastIndex)
        val result2 = if (br.contains("#")) {
            ValueResolver.resolveVariable(map["variables"] as Map<String, Any?>, br)
        } else {
            MapLookup.findValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), br)
        }
        // Because clazz is always Map::class, any resolved value that is not a map becomes null
        // and the "modifier" entry is ignored.
        val clazz: KClass<*> = Map::class
        when (clazz) {
            kotlin.Float::class -> if (result2 is Number) result2.toFloat() as Map<String, Any?>? else result2 as? Map<String, Any?>
            kotlin.Double::class -> if (result2 is Number) result2.toDouble() as Map<String, Any?>? else result2 as? Map<String, Any?>
            kotlin.Int::class -> if (result2 is Number) result2.toInt() as Map<String, Any?>? else result2 as? Map<String, Any?>
            kotlin.Long::class -> if (result2 is Number) result2.toLong() as Map<String, Any?>? else result2 as? Map<String, Any?>
            else -> result2 as? Map<String, Any?>
        }
    } else {
        val clazz: KClass<*> = Map::class
        when (clazz) {
            kotlin.Float::class -> if (modifierV is Number) modifierV.toFloat() as Map<String, Any?>? else modifierV as? Map<String, Any?>
            kotlin.Double::class -> if (modifierV is Number) modifierV.toDouble() as Map<String, Any?>? else modifierV as? Map<String, Any?>
            kotlin.Int::class -> if (modifierV is Number) modifierV.toInt() as Map<String, Any?>? else modifierV as? Map<String, Any?>
            kotlin.Long::class -> if (modifierV is Number) modifierV.toLong() as Map<String, Any?>? else modifierV as? Map<String, Any?>
            else -> modifierV as? Map<String, Any?>
        }
    }

    // The gradient flag is always false here, because "modifier" does not start with "gradient".
    val resolvedModifier: Map<String, Any?>? = resolvedV?.let { ValueResolver.resolveValues(it, map, "modifier".startsWith("gradient")) }
    // When "modifier" does not resolve to a map, "insets" and "variables" are read from the
    // top-level map instead.
    val mapV = resolvedModifier ?: map

    val def = runCatching { mapV["insets"] }
    val defValue = def.getOrNull()
    val fallbackValue2 = if (defValue == null && !mapV.containsKey("insets")) {
        null
    } else {
        defValue
    }
    val av = fallbackValue2
    val defException = def.exceptionOrNull()

    defException?.let { error ->
        println("Error: ${error.message} - ${"insets"}")
    }

    // This follows the same rules as "modifier": braces mean a variable lookup, and anything that
    // is not a map gives null, which skips all insets.
    val legacyInsets: Map<String, Any?>? = if (av is String && av.startsWith("{") && av.endsWith("}")) {
        val br = av.substring(1, av.lastIndex)
        val result2 = if (br.contains("#")) {
            ValueResolver.resolveVariable(mapV["variables"] as Map<String, Any?>, br)
        } else {
            MapLookup.findValue(mapV["variables"] as? Map<String, Any?> ?: emptyMap(), br)
        }
        val clazz: KClass<*> = Map::class
        when (clazz) {
            kotlin.Float::class -> if (result2 is Number) result2.toFloat() as Map<String, Any?>? else result2 as? Map<String, Any?>
            kotlin.Double::class -> if (result2 is Number) result2.toDouble() as Map<String, Any?>? else result2 as? Map<String, Any?>
            kotlin.Int::class -> if (result2 is Number) result2.toInt() as Map<String, Any?>? else result2 as? Map<String, Any?>
            kotlin.Long::class -> if (result2 is Number) result2.toLong() as Map<String, Any?>? else result2 as? Map<String, Any?>
            else -> result2 as? Map<String, Any?>
        }
    } else {
        val clazz: KClass<*> = Map::class
        when (clazz) {
            kotlin.Float::class -> if (av is Number) av.toFloat() as Map<String, Any?>? else av as? Map<String, Any?>
            kotlin.Double::class -> if (av is Number) av.toDouble() as Map<String, Any?>? else av as? Map<String, Any?>
            kotlin.Int::class -> if (av is Number) av.toInt() as Map<String, Any?>? else av as? Map<String, Any?>
            kotlin.Long::class -> if (av is Number) av.toLong() as Map<String, Any?>? else av as? Map<String, Any?>
            else -> av as? Map<String, Any?>
        }
    }

    val resolvedLegacy: Map<String, Any?>? = if (legacyInsets != null) {
        val ts = "insets"
        ValueResolver.resolveValues(legacyInsets, mapV, ts.startsWith("gradient"))
    } else {
        null
    }

    val mapDef = resolvedLegacy

    if (mapDef != null) {
        val def2 = runCatching { mapDef["types"] }
        val value: Any? = def2.getOrNull()
        val fallbackV = if (value == null && !mapDef.containsKey("types")) {
            null
        } else {
            value
        }
        val typesRawV: Any? = fallbackV
        val value2: Throwable? = def2.exceptionOrNull()

        value2?.let { error ->
            println("Error: ${error.message} - ${"types"}")
        }

        val typesTyped: List<String>? = if (typesRawV is String && typesRawV.startsWith("{") && typesRawV.endsWith("}")) {
            val br = typesRawV.substring(1, typesRawV.lastIndex)
            val result4 = if (br.contains("#")) {
                ValueResolver.resolveVariable(mapDef["variables"] as Map<String, Any?>, br)
            } else {
                MapLookup.findValue(mapDef["variables"] as? Map<String, Any?> ?: emptyMap(), br)
            }
            val clazz: KClass<*> = List::class
            when (clazz) {
                kotlin.Float::class -> if (result4 is Number) result4.toFloat() as List<String>? else result4 as? List<String>
                kotlin.Double::class -> if (result4 is Number) result4.toDouble() as List<String>? else result4 as? List<String>
                kotlin.Int::class -> if (result4 is Number) result4.toInt() as List<String>? else result4 as? List<String>
                kotlin.Long::class -> if (result4 is Number) result4.toLong() as List<String>? else result4 as? List<String>
                else -> result4 as? List<String>
            }
        } else {
            val clazz: KClass<*> = List::class
            when (clazz) {
                kotlin.Float::class -> if (typesRawV is Number) typesRawV.toFloat() as List<String>? else typesRawV as? List<String>
                kotlin.Double::class -> if (typesRawV is Number) typesRawV.toDouble() as List<String>? else typesRawV as? List<String>
                kotlin.Int::class -> if (typesRawV is Number) typesRawV.toInt() as List<String>? else typesRawV as? List<String>
                kotlin.Long::class -> if (typesRawV is Number) typesRawV.toLong() as List<String>? else typesRawV as? List<String>
                else -> typesRawV as? List<String>
            }
        }

        // Both a missing list and an empty one end up as emptyList, so no padding is added and the
        // receiver comes back unchanged.
        val typesList: List<String> = (if (typesTyped != null) {
            val ts = "types"
            ValueResolver.resolveValues(typesTyped, mapDef, ts.startsWith("gradient"))
        } else {
            typesTyped
        }).let { lst -> if (lst != null && lst.isEmpty()) null else lst } ?: emptyList()

        // Each listed type adds its own padding in list order, so overlapping or repeated names
        // stack: ["systemBars", "statusBars"] pads the top twice.
        for (type in typesList) {
            var V: WindowInsets? = when (type) {
                "statusBars" -> WindowInsets.statusBars
                "safeDrawing" -> WindowInsets.safeDrawing
                "displayCutout" -> WindowInsets.displayCutout
                "navigationBars" -> WindowInsets.navigationBars
                "systemBars" -> WindowInsets.systemBars
                "ime" -> WindowInsets.ime
                else -> null
            }

            if (V != null) {
                // The insets are turned into padding during composition, using the current
                // density.
                val padding = V.asPaddingValues()
                val next = current.then(Modifier.padding(padding))
                current = next
            }
        }
    }

    return current
}
