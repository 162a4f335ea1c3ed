package com.evritec.composeremote.component

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import util.lookupValue

/**
 * The result is used directly as dp, so 25 percent of 400 gives 100.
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
 * Horizontal sides scale with width and vertical sides with height, so 10 percent of 300 by 600
 * gives 30dp left and right and 60dp top and bottom.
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
 * The state supplier is called only when scrolling is enabled; false returns the modifier
 * unchanged.
 */
private fun applyVerticalScroll(scrollState: () -> ScrollState, modifier: Modifier, enabled: Boolean): Modifier {
    return if (enabled) modifier.verticalScroll(scrollState()) else modifier
}

private fun applyHorizontalScroll(scrollState: () -> ScrollState, modifier: Modifier, enabled: Boolean): Modifier {
    return if (enabled) modifier.horizontalScroll(scrollState()) else modifier
}

fun Modifier.applyScrollModifiers(
    map: Map<String, Any?>,
    horizontalScrollState: () -> ScrollState,
    verticalScrollState: () -> ScrollState,
): Modifier {
    val dynamicModifier = "modifier"
    // Only the map lookup is guarded; a failure is printed and treated as no value.
    val nullableModifier =
        runCatching { map[dynamicModifier] }
            .onFailure { println("Error: ${it.message} - $dynamicModifier") }
            .getOrNull()
            .let {
                when {
                    // "{key}" values are looked up in the map's "variables"
                    it is String && it.startsWith("{") && it.endsWith("}") -> {
                        // Strips the braces, so "{theme.scroll}" becomes "theme.scroll".
                        val partKey = it.substring(1, it.lastIndex)
                        if (partKey.contains("#")) {
                            // A "#" key needs "variables" to be a map, since this cast throws
                            // otherwise; plain keys below fall back to an empty map.
                            val variables = map["variables"] as Map<String, Any?>
                            resolveHashKey(variables, partKey)
                        } else {
                            val variables = map["variables"] as? Map<String, Any?> ?: emptyMap()
                            lookupValue(variables, partKey)
                        }
                    }

                    else -> it
                } as? Map<String, Any?>
            }
            ?.let {
                // The gradient flag is false here because the key is "modifier".
                resolveValue(
                    it,
                    map,
                    dynamicModifier.startsWith("gradient")
                )
            }

    // When "modifier" is missing or does not resolve to a map, the scroll flags are read from the
    // top-level map itself.
    val steppedModifierMap = nullableModifier ?: map

    val dynamicVerticalScroll = "verticalScroll"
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
                                steppedModifierMap["variables"] as Map<String, Any?>
                            resolveHashKey(variables, partKey)
                        } else {
                            val variables =
                                steppedModifierMap["variables"] as? Map<String, Any?> ?: emptyMap()
                            lookupValue(variables, partKey)
                        }
                    }

                    else -> it
                } as? Boolean
            }
            ?.let {
                resolveValue(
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
                                steppedModifierMap["variables"] as Map<String, Any?>
                            resolveHashKey(variables, partKey)
                        } else {
                            val variables =
                                steppedModifierMap["variables"] as? Map<String, Any?> ?: emptyMap()
                            lookupValue(variables, partKey)
                        }
                    }

                    else -> it
                } as? Boolean
            }
            ?.let {
                resolveValue(
                    it,
                    steppedModifierMap,
                    dynamicHorizontalScroll.startsWith("gradient")
                )
            }

    // Vertical scroll is chained before horizontal, so the vertical modifier wraps closer to the
    // incoming modifier.
    return this
        .applyIfNotNull(verticalScroll) { m, vScroll ->
            applyVerticalScroll(verticalScrollState, m, vScroll)
        }
        .applyIfNotNull(horizontalScroll) { m, hScroll ->
            applyHorizontalScroll(horizontalScrollState, m, hScroll)
        }
}
