/*
 * Turns a node's description map into a Compose Modifier chain, and also builds linear gradient
 * brushes and scroll modifiers from such maps. Modifier.map is the entry point: it reads the
 * screen size in dp, then chains buildModifier (size, fill and padding), weightMap, backgroundMap
 * and insetsMap in that order, each adding to the modifier the previous step returned. The size,
 * weight, insets and scroll readers prefer a nested "modifier" entry when it resolves to a map,
 * and otherwise read keys from the node map itself. A value written as "{name}" is looked up in
 * the "variables" entry of the map being read: names holding "#" go to
 * ValueResolver.resolveVariable and all others to MapLookup.findValue. Two composition locals
 * carry a default object and an optional dark-theme flag.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import color.ColorParser
import kotlin.reflect.KClass
import lookup.MapLookup

// Reads size, fill and padding entries from the map (or from its nested "modifier" map) and applies them.
private fun Modifier.buildModifier(
    map: Map<String, Any?>,
    parentWidth: Int,
    parentHeight: Int
): Modifier {
    // mapLookupData starts as the node map. When "modifier" resolves to a map, that map replaces
    // it entirely, so top-level keys such as "width" are ignored and brace references then use the
    // nested map's own "variables".
    var mapLookupData = map
    val modifierData = map.value<Map<String, Any?>>("modifier")
    modifierData?.let { m ->
        val mapModifier = ValueResolver.resolveValue(m, mapLookupData, "modifier".startsWith("gradient"))
        mapLookupData = mapModifier
    }

    // value<Int> converts any Number with toInt, so a width of 120.9 becomes 120 dp. A non-numeric
    // entry yields null and adds nothing to the chain.
    val width = mapLookupData.value<Int>("width")?.let { w ->
        val widthValue = ValueResolver.resolveValue(w, mapLookupData, "width".startsWith("gradient"))
        widthValue
    }
    val height = mapLookupData.value<Int>("height")?.let { w ->
        val heightValue = ValueResolver.resolveValue(w, mapLookupData, "height".startsWith("gradient"))
        heightValue
    }
    val size = mapLookupData.value<Int>("size")?.let { w ->
        val sizeValue = ValueResolver.resolveValue(w, mapLookupData, "size".startsWith("gradient"))
        sizeValue
    }
    // Flags are cast, never parsed. A string "true" or the number 1 yields null, and the flag is
    // skipped.
    val fillMaxWidth = mapLookupData.value<Boolean>("fillMaxWidth")?.let { w ->
        val fillmaxWidthValue = ValueResolver.resolveValue(w, mapLookupData, "fillMaxWidth".startsWith("gradient"))
        fillmaxWidthValue
    }
    val fillMaxHeight = mapLookupData.value<Boolean>("fillMaxHeight")?.let { w ->
        val fillmaxHeightValue = ValueResolver.resolveValue(w, mapLookupData, "fillMaxHeight".startsWith("gradient"))
        fillmaxHeightValue
    }
    val fillMaxSize = mapLookupData.value<Boolean>("fillMaxSize")?.let { w ->
        val fillMaxSizeValue = ValueResolver.resolveValue(w, mapLookupData, "fillMaxSize".startsWith("gradient"))
        fillMaxSizeValue
    }
    // "padding" holds per-side dp values (see applyPadding). "percentPadding" holds percentages
    // that applyPaddingMap measures against the passed dimensions.
    val padding = mapLookupData.value<Map<String, Any?>>("padding")?.let { w ->
        val paddingValue = ValueResolver.resolveValue(w, mapLookupData, "padding".startsWith("gradient"))
        paddingValue
    }
    val percentPadding = mapLookupData.value<Map<String, Any?>>("percentPadding")?.let { w ->
        val percentPaddingValue = ValueResolver.resolveValue(w, mapLookupData, "percentPadding".startsWith("gradient"))
        percentPaddingValue
    }

    // Order matters in Compose because earlier size constraints bound later ones. Size and the
    // fill flags therefore win over width and height when both are set. Both padding kinds come
    // after the sizing, so they shrink the content inside the given size rather than enlarging the
    // node.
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

/**
 * A false flag returns the empty Modifier. So "fillMaxSize": false adds nothing; it does not undo
 * a fill applied earlier in the chain.
 */
private fun Modifier.applyFillMaxSize(fillMaxSize: Boolean): Modifier {
    return this then (if (fillMaxSize) Modifier.fillMaxSize() else Modifier)
}

private fun Modifier.applyFillMaxHeight(fillMaxHeight: Boolean): Modifier {
    return this then (if (fillMaxHeight) Modifier.fillMaxHeight() else Modifier)
}

private fun Modifier.applyFillMaxWidth(fillMaxWidth: Boolean): Modifier {
    return this then (if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier)
}

private fun Modifier.applyWidth(width: Int): Modifier {
    return this then Modifier.width(width.dp)
}

private fun Modifier.applyHeight(height: Int): Modifier {
    return this then Modifier.height(height.dp)
}

// Reads [key], resolves "{...}" references against the map's "variables" and converts the result to [T].
inline fun <reified T> Map<*, *>.value(key: String): T? {
    // A failing read is printed and then treated like a missing key, so both give null.
    val raw = runCatching { this[key] }
        .onFailure { println("Error: ${it.message} - $key") }
        .getOrNull()
        .takeIf { it != null || containsKey(key) }

    // Only a string that both starts with "{" and ends with "}" is a reference. substring(1,
    // lastIndex) strips the braces, so "{gap}" looks up "gap".
    val possibleVariableOrValue = if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        val actualKey = raw.substring(1, raw.lastIndex)
        // Both branches search the "variables" entry of this same map, never that of a parent map.
        if (actualKey.contains("#")) {
            // As in the path branch, a missing or non-map "variables" counts as an empty map.
            ValueResolver.resolveVariable(this["variables"] as? Map<String, Any?> ?: emptyMap(), actualKey)
        } else {
            MapLookup.findValue((this["variables"] as? Map<String, Any?>) ?: emptyMap<String, Any?>(), actualKey)
        }
    } else {
        raw
    }
    // Numeric targets convert any Number, so value<Float> on 3 gives 3f and value<Int> on 2.7
    // gives 2. Other types are only cast with as?, which checks the class of a reified T but not
    // its type arguments. For example, value<List<Map<*, *>>> accepts any List.
    val gv = when(T::class) {
        Float::class -> if (possibleVariableOrValue is Number) possibleVariableOrValue.toFloat() as T else possibleVariableOrValue as? T
        Double::class -> if (possibleVariableOrValue is Number) possibleVariableOrValue.toDouble() as T else possibleVariableOrValue as? T
        Int::class -> if (possibleVariableOrValue is Number) possibleVariableOrValue.toInt() as T else possibleVariableOrValue as? T
        Long::class -> if (possibleVariableOrValue is Number) possibleVariableOrValue.toLong() as T else possibleVariableOrValue as? T
        else -> possibleVariableOrValue as? T
    }

    return gv
}

/**
 * Builds a linear gradient from "colorStops", a list of maps each holding a numeric "position" and
 * a "color" string that ColorParser.parse reads for the given theme. It returns null when no stop
 * is complete or when anything throws. For example, stops at 0 and 1 with no start or end draw
 * from the top-left corner to the bottom-right corner.
 */
@Composable
fun createLinearGradientBrush(gradientMap: Map<String, Any?>, darkTheme: Boolean): Brush? {
    return try {
        val colorStops = gradientMap.value<List<Map<*, *>>>("colorStops")?.let {
            ValueResolver.resolveValue(it, gradientMap, "colorStops".startsWith("gradient"))
        }
        val start = gradientMap.value<Map<*, *>>("start")?.let {
            ValueResolver.resolveValue(it, gradientMap, "start".startsWith("gradient"))
        }
        val end = gradientMap.value<Map<*, *>>("end")?.let {
            ValueResolver.resolveValue(it, gradientMap, "end".startsWith("gradient"))
        }

        // A stop missing its position or its color becomes null and is filtered out. A list with
        // one incomplete entry still yields a brush from the remaining stops.
        val stops = colorStops?.map { gradientColor ->
            val p = gradientColor.value<Number>("position")?.let {
                ValueResolver.resolveValue(it, gradientColor, "position".startsWith("gradient"))
            }
            val stringColor = gradientColor.value<String>("color")?.let {
                ValueResolver.resolveValue(it, gradientColor, "color".startsWith("gradient"))
            }
            if (p != null && stringColor != null) {
                val resolved = ColorParser.parse(stringColor, darkTheme)
                p.toFloat() to resolved
            } else {
                null
            }
        }?.filterNotNull()

        // Coordinates are read with a plain get, without brace resolution. A "{...}" string or a
        // non-number therefore falls back to the default, which is the origin for start.
        val startX = (start?.get("x") as? Number)?.toFloat() ?: 0f
        val startY = (start?.get("y") as? Number)?.toFloat() ?: 0f
        // Compose treats an infinite end coordinate as the far edge of the drawing area. A missing
        // end runs the gradient to the bottom-right corner, and a missing x alone runs it to the
        // right edge at the given y.
        val endX = (end?.get("x") as? Number)?.toFloat() ?: Float.POSITIVE_INFINITY
        val endY = (end?.get("y") as? Number)?.toFloat() ?: Float.POSITIVE_INFINITY

        // An empty or absent stop list gives null instead of a brush.
        stops?.takeIf { it.isNotEmpty() }?.let {
            Brush.linearGradient(
                colorStops = it.toTypedArray(),
                start = Offset(startX, startY),
                end = Offset(endX, endY)
            )
        }
    } catch (e: Throwable) {
        // Any Throwable from reading, resolving or parsing a color ends here in null, so callers
        // must handle a missing brush.
        null
    }
}

/**
 * A read with no provider above it gets its value from createObject.
 */
val objectState: ProvidableCompositionLocal<Any?> = compositionLocalOf { createObject() }

/**
 * The flag stays null until an ancestor provides it; isDarkTheme turns that null into false.
 */
val LocalDarkThemeState: ProvidableCompositionLocal<Boolean?> = compositionLocalOf { createBoolean() }

/**
 * The block runs on a fresh Modifier, not on this chain, and its result is appended with then.
 * Inside the block, this is therefore empty, and a null value leaves the chain unchanged. For
 * example, ifNotNull(16, Modifier::applySize) appends size(16.dp).
 */
fun <T> Modifier.ifNotNull(value: T?, block: Modifier.(T) -> Modifier): Modifier {
    return if (value != null) then(Modifier.block(value)) else this
}

@Composable
fun isDarkTheme(): Boolean {
    return LocalDarkThemeState.current ?: false
}

/**
 * The default darkTheme is read from LocalDarkThemeState at the call site, so callers pass it only
 * to override the provided value.
 */
@Composable
fun Modifier.map(
    map: Map<String, Any?>,
    darkTheme: Boolean = isDarkTheme()
): Modifier {
    // The window size in whole dp (Compose 1.7 has no LocalWindowInfo.containerSize).
    val width = LocalConfiguration.current.screenWidthDp
    val height = LocalConfiguration.current.screenHeightDp

    // percentPadding is measured against these screen dimensions, not the parent layout's size. So
    // 10 percent on a 400 dp wide screen is 40 dp, even inside a narrow column.
    val size = buildModifier(map, width, height)

    // weightMap and insetsMap are given the original node map and resolve its "modifier" entry
    // themselves.
    val weight = size.weightMap(map)

    val b = weight.backgroundMap(map, darkTheme)
    // Inset padding is appended last, so it affects only what follows it in the chain. Whatever
    // the earlier steps added is laid out over the full, un-inset area.
    val insets = b.insetsMap(map)

    return insets
}

/**
 * Adds padding for each system inset named in the "types" list of an "insets" map. That map is
 * taken from the nested "modifier" map when one resolves, and from the node map otherwise. For
 * example, {"modifier": {"insets": {"types": ["statusBars", "ime"]}}} pads the top by the status
 * bar height and the bottom by the keyboard height while the keyboard is shown.
 */
@Composable
fun Modifier.insetsMap(
    map: Map<String, Any?>
): Modifier {
    // current gains one padding modifier for each recognised type name.
    var current = this

    // Extract modifier values with error handling
    val abc = runCatching { map["modifier"] }
    abc.exceptionOrNull()?.let { error ->
        println("Error: ${error.message} - ${"modifier"}")
    }
    val result = abc.getOrNull()
    // A failed read, a missing key and a key present with null all end as null here.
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
            ValueResolver.resolveVariable(map["variables"] as? Map<String, Any?> ?: emptyMap(), br)
        } else {
            MapLookup.findValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), br)
        }
        // With clazz set to Map::class the else branch decides, so the value is kept only when it
        // is a Map and becomes null otherwise.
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

    val resolvedModifier: Map<String, Any?>? = resolvedV?.let { ValueResolver.resolveValue(it, map, "modifier".startsWith("gradient")) }
    // When "modifier" is missing or is not a map, "insets" is read from the node map itself.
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

    // References inside "insets" resolve against mapV's "variables", which belong to the nested
    // modifier map whenever one exists.
    val legacyInsets: Map<String, Any?>? = if (av is String && av.startsWith("{") && av.endsWith("}")) {
        val br = av.substring(1, av.lastIndex)
        val result2 = if (br.contains("#")) {
            ValueResolver.resolveVariable(mapV["variables"] as? Map<String, Any?> ?: emptyMap(), br)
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

    // A missing or non-map "insets" leaves mapDef null, and the method returns the chain
    // unchanged.
    val resolvedLegacy: Map<String, Any?>? = if (legacyInsets != null) {
        val ts = "insets"
        ValueResolver.resolveValue(legacyInsets, mapV, ts.startsWith("gradient"))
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

        // "types" must resolve to a List. The as? cast checks only that it is a List, not that its
        // elements are strings.
        val typesTyped: List<String>? = if (typesRawV is String && typesRawV.startsWith("{") && typesRawV.endsWith("}")) {
            val br = typesRawV.substring(1, typesRawV.lastIndex)
            val result4 = if (br.contains("#")) {
                ValueResolver.resolveVariable(mapDef["variables"] as? Map<String, Any?> ?: emptyMap(), br)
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

        // An empty list is mapped to null and then to an empty list, so a missing "types" and an
        // empty one both add no padding.
        val typesList: List<String> = (if (typesTyped != null) {
            val ts = "types"
            ValueResolver.resolveValue(typesTyped, mapDef, ts.startsWith("gradient"))
        } else {
            typesTyped
        }).let { lst -> if (lst != null && lst.isEmpty()) null else lst } ?: emptyList()

        // Types apply in list order and stack. A name listed twice, or "systemBars" listed
        // together with "statusBars", pads the same edge twice. Unknown names are skipped
        // silently.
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
                // The insets become PaddingValues so that an ordinary padding modifier can apply
                // them.
                val padding = V.asPaddingValues()
                val next = current.then(Modifier.padding(padding))
                current = next
            }
        }
    }

    return current
}

// Nothing is provided at the root until DynamicLayoutWithVariables provides the theme.
fun createBoolean(): Boolean? = null

fun createObject(): Any? = Any()

// "weight" (from the nested "modifier" map or the node's own) shares out the free space of the
// Row or Column that lays the node out.
@Composable
fun Modifier.weightMap(map: Map<String, Any?>): Modifier {
    // A "modifier" entry that is absent or is not a map leaves the node map as the source of
    // "weight".
    val modifierMap = map.value<Map<String, Any?>>("modifier")?.let { ValueResolver.resolveValue(it, map, false) } ?: map
    // Compose requires a weight above zero, so zero, negative or non-numeric values return the
    // modifier unchanged. A weight of 2 beside a sibling with weight 1 takes two thirds of the
    // free space.
    val weight = modifierMap.value<Float>("weight")?.takeIf { it > 0f } ?: return this
    val rowScope: RowScope? = LocalRowScope.current
    val columnScope: ColumnScope? = LocalColumnScope.current
    // weight is an extension on the layout scope, so it is reached through with(scope). When both
    // scopes are present, the row scope is checked first and wins.
    return when {
        rowScope != null -> with(rowScope) { this@weightMap.weight(weight) }
        columnScope != null -> with(columnScope) { this@weightMap.weight(weight) }
        else -> this
    }
}

// -------------------------------------------------------------------------
// Widget-type-specific padding
// -------------------------------------------------------------------------

fun Modifier.applyPadding(paddingMap: Map<String, Any?>): Modifier {
    // Each side key holds a dp value, either literal or "{name}". Numbers are truncated to Int, so
    // 7.5 gives 7 dp, and any other type skips that side.
    val allValue = paddingMap.resolvePaddingValue("all")
        ?.let { ValueResolver.resolveValue(it, paddingMap, "all".startsWith("gradient")) }
    val horizontalValue = paddingMap.resolvePaddingValue("horizontal")
        ?.let { ValueResolver.resolveValue(it, paddingMap, "horizontal".startsWith("gradient")) }
    val verticalValue = paddingMap.resolvePaddingValue("vertical")
        ?.let { ValueResolver.resolveValue(it, paddingMap, "vertical".startsWith("gradient")) }
    val startValue = paddingMap.resolvePaddingValue("start")
        ?.let { ValueResolver.resolveValue(it, paddingMap, "start".startsWith("gradient")) }
    val topValue = paddingMap.resolvePaddingValue("top")
        ?.let { ValueResolver.resolveValue(it, paddingMap, "top".startsWith("gradient")) }
    val endValue = paddingMap.resolvePaddingValue("end")
        ?.let { ValueResolver.resolveValue(it, paddingMap, "end".startsWith("gradient")) }
    val bottomValue = paddingMap.resolvePaddingValue("bottom")
        ?.let { ValueResolver.resolveValue(it, paddingMap, "bottom".startsWith("gradient")) }

    // Paddings stack rather than override. {"all": 8, "top": 4} gives 12 dp at the top and 8 dp on
    // the other sides, and {"horizontal": 10, "start": 5} gives 15 dp at the start. Compose
    // rejects negative padding, so a negative value throws when the modifier is created.
    var modifier = this
    modifier = modifier.ifNotNull(allValue) { value -> padding(all = value.dp) }
    modifier = modifier.ifNotNull(horizontalValue) { value -> padding(horizontal = value.dp) }
    modifier = modifier.ifNotNull(verticalValue) { value -> padding(vertical = value.dp) }
    modifier = modifier.ifNotNull(startValue) { value -> padding(start = value.dp) }
    modifier = modifier.ifNotNull(topValue) { value -> padding(top = value.dp) }
    modifier = modifier.ifNotNull(endValue) { value -> padding(end = value.dp) }
    modifier = modifier.ifNotNull(bottomValue) { value -> padding(bottom = value.dp) }
    return modifier
}

// A value written as "{name}" is looked up in the map's "variables" entry.
private fun Map<String, Any?>.resolvePaddingValue(key: String): Int? {
    // A failing read is printed and treated as absent, so that side gets no padding.
    val raw: Any? = try { this[key] } catch (e: Throwable) {
        println("Error: ${e.message} - $key")
        null
    }
    return if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        // length - 1 equals lastIndex, so this strips the braces the same way the other readers
        // do.
        val name = raw.substring(1, raw.length - 1)
        val resolved = if (name.contains("#")) {
            @Suppress("UNCHECKED_CAST")
            ValueResolver.resolveVariable(this["variables"] as? Map<String, Any?> ?: emptyMap(), name)
        } else {
            @Suppress("UNCHECKED_CAST")
            (MapLookup.findValue((this["variables"] as? Map<String, Any?>) ?: emptyMap(), name))
        }
        // A reference that resolves to a non-number gives null, and the caller skips that side.
        resolved.toPaddingInt()
    } else {
        raw.toPaddingInt()
    }
}

/**
 * Any Number is truncated toward zero, so 2.9 gives 2. Strings and other types give null.
 */
private fun Any?.toPaddingInt(): Int? = when (this) {
    is Number -> this.toInt()
    is Int    -> this
    else      -> null
}

// Turns a map of padding values, some of them literal and some resolved from "{...}" variable
// references, into padding modifiers for each side.
fun Modifier.applyPaddingMap(paddingMap: Map<String, Any?>, width: Int, height: Int): Modifier {
    // Every side goes through the same steps: read the key (printing and ignoring a failing read),
    // resolve "{name}" against this map's "variables", keep the value only if it is a number (as a
    // Float percentage), then pass it through ValueResolver.resolveValue.
    var allPercentOrValue = (try {
        paddingMap["all"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - all")
        null
    }).let { all ->
        if (all is String && all.startsWith("{") && all.endsWith("}")) {
            val variable = all.substring(1, all.lastIndex)
            val value = if (variable.contains("#")) {
                // A "#" in the name routes to ValueResolver.resolveVariable, with an empty map
                // when "variables" is missing.
                ValueResolver.resolveVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
            } else {
                paddingMap["variables"].let { it as? Map<String, Any?> ?: emptyMap<String, Any?>() }
                    .let {
                        MapLookup.findValue(it, variable)
                    }
            }

            (value as? Number)?.toFloat() ?: (value as? Float)
        } else {
            (all as? Number)?.toFloat() ?: (all as? Float)
        }
    }
    allPercentOrValue = allPercentOrValue?.run { ValueResolver.resolveValue(this, paddingMap, "all".startsWith("gradient")) }

    var horizontalPercentOrValue = (try {
        paddingMap["horizontal"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - horizontal")
        null
    }).let { all ->
        if (all is String && all.startsWith("{") && all.endsWith("}")) {
            val variable = all.substring(1, all.lastIndex)
            val value = if (variable.contains("#")) {
                ValueResolver.resolveVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
            } else {
                paddingMap["variables"].let { it as? Map<String, Any?> ?: emptyMap<String, Any?>() }
                    .let {
                        MapLookup.findValue(it, variable)
                    }
            }

            (value as? Number)?.toFloat() ?: (value as? Float)
        } else {
            (all as? Number)?.toFloat() ?: (all as? Float)
        }
    }
    horizontalPercentOrValue =
        horizontalPercentOrValue?.run {
            ValueResolver.resolveValue(
                this,
                paddingMap,
                "horizontal".startsWith("gradient")
            )
        }

    var verticalPercentOrValue = (try {
        paddingMap["vertical"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - vertical")
        null
    }).let { all ->
        if (all is String && all.startsWith("{") && all.endsWith("}")) {
            val variable = all.substring(1, all.lastIndex)
            val value = if (variable.contains("#")) {
                ValueResolver.resolveVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
            } else {
                paddingMap["variables"].let { it as? Map<String, Any?> ?: emptyMap<String, Any?>() }
                    .let {
                        MapLookup.findValue(it, variable)
                    }
            }

            (value as? Number)?.toFloat() ?: (value as? Float)
        } else {
            (all as? Number)?.toFloat() ?: (all as? Float)
        }
    }
    verticalPercentOrValue =
        verticalPercentOrValue?.run {
            ValueResolver.resolveValue(this, paddingMap, "vertical".startsWith("gradient"))
        }

    var startPercentOrValue = (try {
        paddingMap["start"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - start")
        null
    }).let { all ->
        if (all is String && all.startsWith("{") && all.endsWith("}")) {
            val variable = all.substring(1, all.lastIndex)
            val value = if (variable.contains("#")) {
                ValueResolver.resolveVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
            } else {
                paddingMap["variables"].let { it as? Map<String, Any?> ?: emptyMap<String, Any?>() }
                    .let {
                        MapLookup.findValue(it, variable)
                    }
            }

            (value as? Number)?.toFloat() ?: (value as? Float)
        } else {
            (all as? Number)?.toFloat() ?: (all as? Float)
        }
    }
    startPercentOrValue =
        startPercentOrValue?.run { ValueResolver.resolveValue(this, paddingMap, "start".startsWith("gradient")) }

    var topPercentOrValue = (try {
        paddingMap["top"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - top")
        null
    }).let { all ->
        if (all is String && all.startsWith("{") && all.endsWith("}")) {
            val variable = all.substring(1, all.lastIndex)
            val value = if (variable.contains("#")) {
                ValueResolver.resolveVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
            } else {
                paddingMap["variables"].let { it as? Map<String, Any?> ?: emptyMap<String, Any?>() }
                    .let {
                        MapLookup.findValue(it, variable)
                    }
            }

            (value as? Number)?.toFloat() ?: (value as? Float)
        } else {
            (all as? Number)?.toFloat() ?: (all as? Float)
        }
    }
    topPercentOrValue = topPercentOrValue?.run { ValueResolver.resolveValue(this, paddingMap, "top".startsWith("gradient")) }

    var endPercentOrValue = (try {
        paddingMap["end"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - end")
        null
    }).let { all ->
        if (all is String && all.startsWith("{") && all.endsWith("}")) {
            val variable = all.substring(1, all.lastIndex)
            val value = if (variable.contains("#")) {
                ValueResolver.resolveVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
            } else {
                paddingMap["variables"].let { it as? Map<String, Any?> ?: emptyMap<String, Any?>() }
                    .let {
                        MapLookup.findValue(it, variable)
                    }
            }

            (value as? Number)?.toFloat() ?: (value as? Float)
        } else {
            (all as? Number)?.toFloat() ?: (all as? Float)
        }
    }
    endPercentOrValue = endPercentOrValue?.run { ValueResolver.resolveValue(this, paddingMap, "end".startsWith("gradient")) }

    var bottomPercentOrValue = (try {
        paddingMap["bottom"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - bottom")
        null
    }).let { all ->
        if (all is String && all.startsWith("{") && all.endsWith("}")) {
            val variable = all.substring(1, all.lastIndex)
            val value = if (variable.contains("#")) {
                ValueResolver.resolveVariable(paddingMap["variables"] as? Map<String, Any?> ?: emptyMap(), variable)
            } else {
                paddingMap["variables"].let { it as? Map<String, Any?> ?: emptyMap<String, Any?>() }
                    .let {
                        MapLookup.findValue(it, variable)
                    }
            }
            (value as? Number)?.toFloat() ?: (value as? Float)
        } else {
            (all as? Number)?.toFloat() ?: (all as? Float)
        }
    }
    bottomPercentOrValue =
        bottomPercentOrValue?.run { ValueResolver.resolveValue(this, paddingMap, "bottom".startsWith("gradient")) }

    // Percentages become dp using the passed dimensions. With width 400 and height 800, {"all": 5}
    // pads 20 dp left and right and 40 dp top and bottom, and adding {"start": 10} puts 40 dp more
    // at the start. The this passed to each helper is the fresh Modifier from ifNotNull, and its
    // result is appended to the chain.
    return this
        .ifNotNull(
            allPercentOrValue,
            { paddingPercent(width, height, this, it) })
        .ifNotNull(
            horizontalPercentOrValue,
            { paddingHorizontalPercent(width, this, it) })
        .ifNotNull(
            verticalPercentOrValue,
            { paddingVerticalPercent(height, this, it) })
        .ifNotNull(
            startPercentOrValue,
            { paddingStartPercent(width, this, it) })
        .ifNotNull(
            topPercentOrValue,
            { paddingTopPercent(height, this, it) })
        .ifNotNull(
            endPercentOrValue,
            { paddingEndPercent(width, this, it) })
        .ifNotNull(
            bottomPercentOrValue,
            { paddingBottomPercent(height, this, it) })
}

/**
 * The percentage is divided before multiplying: 360 * (25 / 100) = 90 dp, and 333 * 0.1 gives a
 * fractional 33.3 dp. percentOfHeight computes the same thing; only the caller's choice of width
 * or height differs.
 */
private fun percentOfWidth(size: Int, percent: Float): Float = size * (percent / 100f)

private fun percentOfHeight(size: Int, percent: Float): Float = size * (percent / 100f)

private fun paddingHorizontalPercent(width: Int, modifier: Modifier, percent: Float): Modifier {
    return modifier.padding(horizontal = percentOfWidth(width, percent).dp)
}

private fun paddingVerticalPercent(height: Int, modifier: Modifier, percent: Float): Modifier {
    return modifier.padding(vertical = percentOfHeight(height, percent).dp)
}

/**
 * Horizontal sides use the width and vertical sides use the height. A single percentage therefore
 * gives unequal padding on a non-square screen, as in the 20 dp and 40 dp example above.
 */
private fun paddingPercent(width: Int, height: Int, modifier: Modifier, percent: Float): Modifier {
    val horizontal = percentOfWidth(width, percent).dp
    val vertical = percentOfHeight(height, percent).dp
    return modifier.padding(horizontal, vertical, horizontal, vertical)
}

private fun paddingStartPercent(width: Int, modifier: Modifier, percent: Float): Modifier {
    return modifier.padding(start = percentOfWidth(width, percent).dp)
}

private fun paddingTopPercent(height: Int, modifier: Modifier, percent: Float): Modifier {
    return modifier.padding(top = percentOfHeight(height, percent).dp)
}

private fun paddingEndPercent(width: Int, modifier: Modifier, percent: Float): Modifier {
    return modifier.padding(end = percentOfWidth(width, percent).dp)
}

private fun paddingBottomPercent(height: Int, modifier: Modifier, percent: Float): Modifier {
    return modifier.padding(bottom = percentOfHeight(height, percent).dp)
}

/**
 * scrollState is called only when enabled is true, so no ScrollState is fetched for a disabled
 * scroll.
 */
private fun applyVerticalScroll(scrollState: () -> ScrollState, modifier: Modifier, enabled: Boolean): Modifier {
    return if (enabled) modifier.verticalScroll(scrollState()) else modifier
}

private fun applyHorizontalScroll(scrollState: () -> ScrollState, modifier: Modifier, enabled: Boolean): Modifier {
    return if (enabled) modifier.horizontalScroll(scrollState()) else modifier
}

/**
 * Reads the boolean flags "verticalScroll" and "horizontalScroll", from the nested "modifier" map
 * when it resolves to a map and from the node map otherwise, and appends the matching scroll
 * modifier. The state suppliers are invoked only for flags that are true.
 */
fun Modifier.applyScrollModifiers(
    map: Map<String, Any?>,
    horizontalScrollState: () -> ScrollState,
    verticalScrollState: () -> ScrollState,
): Modifier {
    val dynamicModifier = "modifier"
    // A failing read is printed and treated as absent. A "{name}" reference resolves against the
    // node map's "variables", and a result that is not a map becomes null.
    val nullableModifier =
        runCatching { map[dynamicModifier] }
            .onFailure { println("Error: ${it.message} - $dynamicModifier") }
            .getOrNull()
            .let {
                when {
                    // "{key}" values are looked up in the map's "variables"
                    it is String && it.startsWith("{") && it.endsWith("}") -> {
                        val partKey = it.substring(1, it.lastIndex)
                        if (partKey.contains("#")) {
                            // A "#" key, like the plain keys below, falls back to an empty map.
                            val variables = map["variables"] as? Map<String, Any?> ?: emptyMap()
                            ValueResolver.resolveVariable(variables, partKey)
                        } else {
                            val variables = map["variables"] as? Map<String, Any?> ?: emptyMap()
                            MapLookup.findValue(variables, partKey)
                        }
                    }

                    else -> it
                } as? Map<String, Any?>
            }
            ?.let {
                ValueResolver.resolveValue(
                    it,
                    map,
                    dynamicModifier.startsWith("gradient")
                )
            }

    // Without a usable nested modifier map, both flags are read from the node map itself.
    val steppedModifierMap = nullableModifier ?: map

    val dynamicVerticalScroll = "verticalScroll"
    // The value must be an actual Boolean, literal or resolved from "{name}" against
    // steppedModifierMap's "variables". A string "true" or the number 1 becomes null and adds no
    // scrolling.
    val verticalScroll =
        runCatching { steppedModifierMap[dynamicVerticalScroll] }
            .onFailure { println("Error: ${it.message} - $dynamicVerticalScroll") }
            .getOrNull()
            .let {
                when {
                    it is String && it.startsWith("{") && it.endsWith("}") -> {
                        val partKey = it.substring(1, it.lastIndex)
                        if (partKey.contains("#")) {
                            val variables =
                                steppedModifierMap["variables"] as? Map<String, Any?> ?: emptyMap()
                            ValueResolver.resolveVariable(variables, partKey)
                        } else {
                            val variables =
                                steppedModifierMap["variables"] as? Map<String, Any?> ?: emptyMap()
                            MapLookup.findValue(variables, partKey)
                        }
                    }

                    else -> it
                } as? Boolean
            }
            ?.let {
                ValueResolver.resolveValue(
                    it,
                    steppedModifierMap,
                    dynamicVerticalScroll.startsWith("gradient")
                )
            }

    val dynamicHorizontalScroll = "horizontalScroll"
    val horizontalScroll =
        runCatching { steppedModifierMap[dynamicHorizontalScroll] }
            .onFailure { println("Error: ${it.message} - $dynamicHorizontalScroll") }
            .getOrNull()
            .let {
                when {
                    it is String && it.startsWith("{") && it.endsWith("}") -> {
                        val partKey = it.substring(1, it.lastIndex)
                        if (partKey.contains("#")) {
                            val variables =
                                steppedModifierMap["variables"] as? Map<String, Any?> ?: emptyMap()
                            ValueResolver.resolveVariable(variables, partKey)
                        } else {
                            val variables =
                                steppedModifierMap["variables"] as? Map<String, Any?> ?: emptyMap()
                            MapLookup.findValue(variables, partKey)
                        }
                    }

                    else -> it
                } as? Boolean
            }
            ?.let {
                ValueResolver.resolveValue(
                    it,
                    steppedModifierMap,
                    dynamicHorizontalScroll.startsWith("gradient")
                )
            }

    // Vertical scrolling is appended before horizontal, and with both flags true the node scrolls
    // both ways. A false flag, like a missing one, leaves the chain as it was.
    return this
        .ifNotNull(verticalScroll) { vScroll ->
            applyVerticalScroll(verticalScrollState, this, vScroll)
        }
        .ifNotNull(horizontalScroll) { hScroll ->
            applyHorizontalScroll(horizontalScrollState, this, hScroll)
        }
}
