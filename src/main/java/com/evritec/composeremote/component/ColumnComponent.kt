/*
 * Renders a Compose Column from a map-based component description. Three entries are read from the
 * map: "children", "verticalArrangement" and "horizontalAlignment". Each can be a literal value or
 * a "{key}" reference that is resolved against the map's "variables" entry, and each then passes
 * through ValueResolver.resolveValue. The two layout strings are matched to Compose values,
 * defaulting to Top and Start. Each child map is drawn through DynamicComponent inside a provider
 * that exposes this column's scope and sets the row scope to null.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import lookup.MapLookup

@Composable
fun renderColumn(
    componentMap: Map<String, Any?>,
    modifier: Modifier = Modifier,
) {
    // If reading the entry throws, the message is printed and the value becomes null. A null, a
    // non-braced string or any type other than String or List ends as an empty list, so the column
    // still renders with no children.
    val children = try {
        componentMap["children"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - children")
        null
    }?.let { rawChildren ->
        when (rawChildren) {
            is String -> {
                // A string in braces is a variable reference. "{items}" becomes the key "items",
                // which is looked up in this component's "variables" map. A key containing "#"
                // goes through ValueResolver.resolveVariable, and any other key goes through
                // MapLookup.findValue.
                if (rawChildren.startsWith("{") && rawChildren.endsWith("}")) {
                    val variableKey = rawChildren.substring(1, rawChildren.length - 1)
                    if (variableKey.contains("#")) {
                        val pathParams = componentMap["variables"] as? Map<String, Any?> ?: emptyMap()
                        ValueResolver.resolveVariable(pathParams, variableKey) as? List<Map<String, Any>>
                    } else {
                        val pathParams =
                            componentMap["variables"] as? Map<String, Any> ?: emptyMap()
                        (MapLookup.findValue(pathParams, variableKey)) as? List<Map<String, Any>>
                    }
                } else null
            }

            is List<*> -> {
                // The as? check only verifies that the value is a List, because generic element
                // types are erased at runtime.
                rawChildren as? List<Map<String, Any>>
            }

            else -> null
        }

    } ?: emptyList()

    // The third argument is false here, since "children" does not contain "gradient".
    val resolvedChildren =
        ValueResolver.resolveValue(children, componentMap, "children".contains("gradient")) as List<Map<String, Any>>

    // Resolution mirrors the children logic, but the result must be a String. A plain string is
    // used as-is, while any other type, or a failed lookup, falls back to "Top" before
    // resolveValue runs.
    val verticalArrangement = try {
        componentMap["verticalArrangement"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - verticalArrangement")
        null
    }.let { rawArrangement ->
        (when (rawArrangement) {
            is String -> {
                // For example, "{layout#dir}" yields the key "layout#dir", which goes to
                // resolveVariable, while "{dir}" yields "dir", which goes to MapLookup.findValue.
                if (rawArrangement.startsWith("{") && rawArrangement.endsWith("}")) {
                    val variableKey = rawArrangement.substring(1, rawArrangement.length - 1)
                    if (variableKey.contains("#")) {
                        ValueResolver.resolveVariable(
                            componentMap["variables"] as? Map<String, Any?> ?: emptyMap(),
                            variableKey
                        ) as? String
                    } else {
                        val variables =
                            componentMap["variables"] as? Map<String, Any> ?: emptyMap()
                        MapLookup.findValue(variables, variableKey) as? String
                    }
                } else rawArrangement as? String
            }

            else -> rawArrangement as? String
        } ?: "Top")
    }.let { ValueResolver.resolveValue(it.toString(), componentMap, "verticalArrangement".contains("gradient")) as String }

    // This follows the same steps as verticalArrangement, with "Start" as the fallback.
    val horizontalAlignment = try {
        componentMap["horizontalAlignment"]
    } catch (e: Throwable) {
        println("Error: ${e.message} - horizontalAlignment")
        null
    }.let { rawAlignment ->
        (when (rawAlignment) {
            is String -> {
                if (rawAlignment.startsWith("{") && rawAlignment.endsWith("}")) {
                    val variableKey = rawAlignment.substring(1, rawAlignment.length - 1)
                    if (variableKey.contains("#")) {
                        ValueResolver.resolveVariable(
                            componentMap["variables"] as? Map<String, Any?> ?: emptyMap(),
                            variableKey
                        ) as? String
                    } else {
                        val variables =
                            componentMap["variables"] as? Map<String, Any> ?: emptyMap()
                        MapLookup.findValue(variables, variableKey) as? String
                    }
                } else rawAlignment as? String
            }

            else -> rawAlignment as? String
        } ?: "Start")
    }.let { ValueResolver.resolveValue(it.toString(), componentMap, "horizontalAlignment".contains("gradient")) as String }

    // Matching is exact and case-sensitive, so "center" or an unknown name such as "Spaced" falls
    // back to Arrangement.Top.
    val arrangement = when (verticalArrangement) {
        "Top" -> Arrangement.Top
        "Bottom" -> Arrangement.Bottom
        "Center" -> Arrangement.Center
        "SpaceEvenly" -> Arrangement.SpaceEvenly
        "SpaceBetween" -> Arrangement.SpaceBetween
        "SpaceAround" -> Arrangement.SpaceAround
        else -> Arrangement.Top
    }

    // Only these three names are recognised, so "Center" gives Alignment.Start, because the
    // horizontal centre value is spelled "CenterHorizontally".
    val alignment: Alignment.Horizontal = when (horizontalAlignment) {
        "Start" -> Alignment.Start
        "End" -> Alignment.End
        "CenterHorizontally" -> Alignment.CenterHorizontally
        else -> Alignment.Start
    }

    // Both states are remembered on every composition, so scroll positions persist across
    // recompositions. They are passed as lambdas to applyScrollModifiers.
    val verticalScrollState = rememberScrollState()
    val horizontalScrollState = rememberScrollState()

    // The map-derived modifiers are applied first and the scroll modifiers are chained after them,
    // and Compose applies modifiers in chain order.
    Column(
        modifier = modifier.map(componentMap)
            .applyScrollModifiers(
                map = componentMap,
                verticalScrollState = { verticalScrollState },
                horizontalScrollState = { horizontalScrollState }
            ),
        verticalArrangement = arrangement,
        horizontalAlignment = alignment
    ) {
        // Exposes this column's scope to the child components
        CompositionLocalProvider(LocalColumnScope provides this, LocalRowScope provides null) {
            // Children are rendered in list order, and an empty list renders nothing inside the
            // column.
            resolvedChildren?.forEach { childMap ->
                DynamicComponent(
                    map = childMap
                )
            }
        }
    }
}
