package com.evritec.composeremote.component

import androidx.compose.ui.Modifier
import lookup.MapLookup

// Turns a map of padding values, some of them literal and some resolved from "{...}" variable
// references, into padding modifiers for each side.
fun Modifier.applyPaddingMap(paddingMap: Map<String, Any?>, width: Int, height: Int): Modifier {
    // Only an exception from reading the key is caught. It is logged with the key name and the
    // side is treated as null.
    var allPercentOrValue = (try {
        paddingMap["all"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - all")
        null
    }).let { all ->
        if (all is String && all.startsWith("{") && all.endsWith("}")) {
            // Strips the enclosing braces, so "{gap}" becomes "gap" and "{}" becomes an empty
            // name.
            val variable = all.substring(1, all.lastIndex)
            val value = if (variable.contains("#")) {
                // A "#" in the name routes to ModifierResolver.resolveVariable with an unchecked
                // cast, so "variables" must then be present. A missing entry throws here, outside
                // the try that guards the key read.
                ModifierResolver.resolveVariable(paddingMap["variables"] as Map<String, Any?>, variable)
            } else {
                // Without "#", a missing or non-map "variables" entry falls back to an empty map,
                // so the lookup runs against nothing instead of throwing.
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
    // The flag is "all".startsWith("gradient"), which is false for every side key in this
    // function, so each side resolves with false.
    allPercentOrValue = allPercentOrValue?.run { ModifierResolver.resolveValue(this, paddingMap, "all".startsWith("gradient")) }

    // Same resolution as for "all", keyed "horizontal". The seven blocks repeat one rule, so a
    // change to it has to be made in each.
    var horizontalPercentOrValue = (try {
        paddingMap["horizontal"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - horizontal")
        null
    }).let { all ->
        if (all is String && all.startsWith("{") && all.endsWith("}")) {
            val variable = all.substring(1, all.lastIndex)
            val value = if (variable.contains("#")) {
                ModifierResolver.resolveVariable(paddingMap["variables"] as Map<String, Any?>, variable)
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
            ModifierResolver.resolveValue(
                this,
                paddingMap,
                "horizontal".startsWith("gradient")
            )
        }

    // Same resolution, keyed "vertical".
    var verticalPercentOrValue = (try {
        paddingMap["vertical"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - vertical")
        null
    }).let { all ->
        if (all is String && all.startsWith("{") && all.endsWith("}")) {
            val variable = all.substring(1, all.lastIndex)
            val value = if (variable.contains("#")) {
                ModifierResolver.resolveVariable(paddingMap["variables"] as Map<String, Any?>, variable)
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
            ModifierResolver.resolveValue(this, paddingMap, "vertical".startsWith("gradient"))
        }

    // Same resolution, keyed "start".
    var startPercentOrValue = (try {
        paddingMap["start"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - start")
        null
    }).let { all ->
        if (all is String && all.startsWith("{") && all.endsWith("}")) {
            val variable = all.substring(1, all.lastIndex)
            val value = if (variable.contains("#")) {
                ModifierResolver.resolveVariable(paddingMap["variables"] as Map<String, Any?>, variable)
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
        startPercentOrValue?.run { ModifierResolver.resolveValue(this, paddingMap, "start".startsWith("gradient")) }

    // Same resolution, keyed "top".
    var topPercentOrValue = (try {
        paddingMap["top"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - top")
        null
    }).let { all ->
        if (all is String && all.startsWith("{") && all.endsWith("}")) {
            val variable = all.substring(1, all.lastIndex)
            val value = if (variable.contains("#")) {
                ModifierResolver.resolveVariable(paddingMap["variables"] as Map<String, Any?>, variable)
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
    topPercentOrValue = topPercentOrValue?.run { ModifierResolver.resolveValue(this, paddingMap, "top".startsWith("gradient")) }

    // Same resolution, keyed "end".
    var endPercentOrValue = (try {
        paddingMap["end"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - end")
        null
    }).let { all ->
        if (all is String && all.startsWith("{") && all.endsWith("}")) {
            val variable = all.substring(1, all.lastIndex)
            val value = if (variable.contains("#")) {
                ModifierResolver.resolveVariable(paddingMap["variables"] as Map<String, Any?>, variable)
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
    endPercentOrValue = endPercentOrValue?.run { ModifierResolver.resolveValue(this, paddingMap, "end".startsWith("gradient")) }

    // Same resolution, keyed "bottom".
    var bottomPercentOrValue = (try {
        paddingMap["bottom"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - bottom")
        null
    }).let { all ->
        if (all is String && all.startsWith("{") && all.endsWith("}")) {
            val variable = all.substring(1, all.lastIndex)
            val value = if (variable.contains("#")) {
                ModifierResolver.resolveVariable(paddingMap["variables"] as Map<String, Any?>, variable)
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
        bottomPercentOrValue?.run { ModifierResolver.resolveValue(this, paddingMap, "bottom".startsWith("gradient")) }

    // Horizontal sides are passed the width and vertical sides the height, while "all" gets both.
    // Sides are chained in this fixed order (all, horizontal, vertical, start, top, end, bottom)
    // whatever order the map holds.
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
