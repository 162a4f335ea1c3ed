/*
 * Renders a Compose Row from a map-based component description. renderRow reads "children",
 * "horizontalArrangement" and "verticalAlignment" from the map and substitutes values wrapped in
 * braces from its "variables" map. It passes each value through ValueResolver.resolveValue, then
 * turns the arrangement and alignment strings into Compose values. The Row's modifier is built
 * from the same map with scroll behaviour added. Each child map is handed to DynamicComponent
 * inside providers that expose this RowScope and clear LocalColumnScope.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import lookup.MapLookup

object RowComponent {
    @Composable
    fun renderRow(
        componentMap: Map<String, Any?>,
        modifier: Modifier = Modifier
    ) {
        // A missing key gives an empty list, while a key present with a null value stays null
        // here. In both cases the result becomes an empty list after the `as? List<*>` fallback
        // below.
        val children = try {
            componentMap["children"]
        } catch (e: Throwable) {
            println("Error: ${e.message} - children")
            null
        } ?: if (!componentMap.containsKey("children")) emptyList<Any>() else null
        // A missing key defaults to "Start". A null value stays null until the "Start" fallback
        // after substitution.
        val horizontalArrangement =
            try {
                componentMap["horizontalArrangement"]
            } catch (e: Throwable) {
                println("Error: ${e.message} - horizontalArrangement")
                null
            } ?: if (!componentMap.containsKey("horizontalArrangement")) "Start" else null
        val verticalAlignment = try {
            componentMap["verticalAlignment"]
        } catch (e: Throwable) {
            println("Error: ${e.message} - verticalAlignment")
            null
        } ?: if (!componentMap.containsKey("verticalAlignment")) "Top" else null

        // Values wrapped in braces are looked up in the "variables" map
        val resolverChildren = ((if ((children as? String)?.startsWith("{") == true && (children as? String)?.endsWith(
                "}"
            ) == true
        ) {
            (children as String).substring(1, (children as? String)?.length?.minus(1) ?: 0).let {
                // The braces are stripped, so "{items}" looks up "items". A name containing "#"
                // goes to ValueResolver.resolveVariable; any other name goes to
                // MapLookup.findValue, which treats a missing "variables" map as empty.
                if (it.contains("#")) ValueResolver.resolveVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), it) else MapLookup.findValue((componentMap["variables"] as? Map<String, Any?>) ?: emptyMap(), it)
            }
        } else children) as? List<*> ?: emptyList<Any>()).let {
            // The third argument is always false, because "children" does not start with
            // "gradient".
            ValueResolver.resolveValue(it, componentMap, "children".startsWith("gradient"))
        }

        val resolverHorizontalArrangement =
            ((if ((horizontalArrangement as? String)?.startsWith("{") == true && (horizontalArrangement as? String)?.endsWith(
                    "}"
                ) == true
            ) {
                (horizontalArrangement as String).substring(
                    1,
                    (horizontalArrangement as? String)?.length?.minus(1) ?: 0
                ).let {
                    if (it.contains("#")) ValueResolver.resolveVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), it) else MapLookup.findValue((componentMap["variables"] as? Map<String, Any?>) ?: emptyMap(), it)
                }
            } else horizontalArrangement) as? String ?: "Start").let {
                ValueResolver.resolveValue(it, componentMap, "horizontalArrangement".startsWith("gradient"))
            }

        val resolverVerticalAlignment =
            ((if ((verticalAlignment as? String)?.startsWith("{") == true && (verticalAlignment as? String)?.endsWith(
                    "}"
                ) == true
            ) {
                (verticalAlignment as String).substring(
                    1,
                    (verticalAlignment as? String)?.length?.minus(1) ?: 0
                ).let {
                    if (it.contains("#")) ValueResolver.resolveVariable(componentMap["variables"] as? Map<String, Any?> ?: emptyMap(), it) else MapLookup.findValue((componentMap["variables"] as? Map<String, Any?>) ?: emptyMap(), it)
                }
            } else verticalAlignment) as? String ?: "Top").let {
                // The third argument is always false, as for the other two properties.
                ValueResolver.resolveValue(it, componentMap, "verticalAlignment".startsWith("gradient"))
            }

        // The cast is unchecked, so each element is only treated as a map when DynamicComponent
        // receives it.
        @Suppress("UNCHECKED_CAST") val listChildren = resolverChildren as List<Map<String, Any>>
        // The cast requires resolveValue to return a String. Matching is case-sensitive, so
        // "spaceBetween" or any other unknown name gives Arrangement.Start.
        val actualHorizontalArrangement = when(resolverHorizontalArrangement as String) {
            "Start" -> Arrangement.Start
            "End" -> Arrangement.End
            "Center" -> Arrangement.Center
            "SpaceBetween" -> Arrangement.SpaceBetween
            "SpaceAround" -> Arrangement.SpaceAround
            "SpaceEvenly" -> Arrangement.SpaceEvenly
            else -> Arrangement.Start
        }

        // Only the three exact names are matched. For example, "Center" maps to Alignment.Top,
        // because only "CenterVertically" selects vertical centring.
        val actualVerticalAlignment = when(resolverVerticalAlignment as String) {
            "Top" -> Alignment.Top
            "Bottom" -> Alignment.Bottom
            "CenterVertically" -> Alignment.CenterVertically
            else -> Alignment.Top
        }

        // Both scroll states are remembered on every composition, so scroll positions survive
        // recomposition. applyScrollModifiers receives them as lambdas and decides whether to use
        // them from the map.
        val horizontalScrollState = rememberScrollState()
        val verticalScrollState = rememberScrollState()

        // Apply scroll modifiers
        val scrollableModifier = modifier.map(componentMap).applyScrollModifiers(
            componentMap, { horizontalScrollState }, { verticalScrollState }
        )

        // Arrangement spaces the children along the row, and alignment places them within the
        // row's height.
        Row(
            modifier = scrollableModifier,
            horizontalArrangement = actualHorizontalArrangement,
            verticalAlignment = actualVerticalAlignment
        ) {
            // Exposes this RowScope so children rendered through DynamicComponent can read it via
            // LocalRowScope.
            CompositionLocalProvider(LocalRowScope provides this, LocalColumnScope provides null) {
                // Check if children list exists
                if (listChildren == null) {
                } else {
                    // Children are rendered in list order, each as its own dynamic component. An
                    // empty list produces an empty Row.
                    listChildren.forEach { childComponentMap ->
                        DynamicComponent(
                            map = childComponentMap
                        )
                    }
                }
            }
        }
    }
}
