/*
 * Renders a Compose Box whose alignment and children come from a component map. Each of the two
 * properties can be a literal value or a "{key}" placeholder that is looked up in the map's
 * "variables". The result is then passed through ValueResolver.resolveValue. The map also drives
 * the Box's modifier chain and its horizontal and vertical scrolling. Each child map is rendered
 * in turn through DynamicComponent.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import lookup.MapLookup

object BoxComponent {

    @Composable
    fun renderBox(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {
        // Resolve properties first
        
        val childrenRaw = runCatching { componentMap["children"] }.onFailure { println("Error: ${it.message} - children") }.getOrNull()
            .let { value -> if (value == null && !componentMap.containsKey("children")) listOf<Map<String, Any>>() else value }
        
        // A value written as "{key}" is taken from the component's variables
        val childrenList = when {
            // A missing "children" key becomes an empty list. Any value that is not a list of
            // maps, whether given directly or through a placeholder, also ends up as an empty
            // list.
            childrenRaw is String && childrenRaw.startsWith("{") && childrenRaw.endsWith("}") -> {
                val varKey = childrenRaw.substring(1, childrenRaw.length - 1)
                // Keys containing "#" go to ValueResolver.resolveVariable. Plain keys are looked
                // up with MapLookup.findValue. If "variables" is absent or not a map, an empty map
                // is used.
                val raw = if (varKey.contains("#")) {
                    val variables = componentMap["variables"] as? Map<String, Any?> ?: emptyMap()
                    ValueResolver.resolveVariable(variables, varKey)
                } else {
                    val variables = componentMap["variables"] as? Map<String, Any?>
                    MapLookup.findValue(variables ?: emptyMap(), varKey)
                }
                val resolved = raw as? List<Map<String, Any>> ?: listOf()
                resolved
            }
            else -> {
                childrenRaw as? List<Map<String, Any>> ?: listOf()
            }
        }.let { children -> 
            ValueResolver.resolveValue(children, componentMap, "children".startsWith("gradient")) as List<Map<String, Any>>
        }
        
        // A missing key defaults to "Center". A value that is not a String, including a null
        // stored under the key, also falls back to "Center".
        val contentAlignmentRaw = runCatching { componentMap["contentAlignment"] }.onFailure { println("Error: ${it.message} - contentAlignment") }.getOrNull()
            .let { value -> if (value == null && !componentMap.containsKey("contentAlignment")) "Center" else value }
        
        val contentAlignmentName = when {
            contentAlignmentRaw is String && contentAlignmentRaw.startsWith("{") && contentAlignmentRaw.endsWith("}") -> {
                val varKey = contentAlignmentRaw.substring(1, contentAlignmentRaw.length - 1)
                val raw = if (varKey.contains("#")) {
                    val variables = componentMap["variables"] as? Map<String, Any?> ?: emptyMap()
                    ValueResolver.resolveVariable(variables, varKey)
                } else {
                    val variables = componentMap["variables"] as? Map<String, Any?>
                    MapLookup.findValue(variables ?: emptyMap(), varKey)
                }
                (raw as? String ?: "Center")
            }
            else -> {
                (contentAlignmentRaw as? String ?: "Center")
            }
        }.let { name -> 
            ValueResolver.resolveValue(name, componentMap, "contentAlignment".startsWith("gradient")) as String
        }
        
        // For example, "{pos}" with variables {"pos": "TopEnd"} resolves to "TopEnd" and then to
        // Alignment.TopEnd. Any name not listed here, such as "topend", centres the content.
        val contentAlignment = when (contentAlignmentName) {
            "TopStart" -> Alignment.TopStart
            "TopCenter" -> Alignment.TopCenter
            "TopEnd" -> Alignment.TopEnd
            "CenterStart" -> Alignment.CenterStart
            "Center" -> Alignment.Center
            "CenterEnd" -> Alignment.CenterEnd
            "BottomStart" -> Alignment.BottomStart
            "BottomCenter" -> Alignment.BottomCenter
            "BottomEnd" -> Alignment.BottomEnd
            else -> Alignment.Center
        }

        // Both states are remembered on every call, whether or not scrolling is configured. This
        // keeps the remember call order stable across recompositions, and applyScrollModifiers
        // reads them through lambdas.
        val horizontalScrollState = rememberScrollState()
        val verticalScrollState = rememberScrollState()
        Box(
            modifier = modifier.map(componentMap).applyScrollModifiers(componentMap, { horizontalScrollState }, { verticalScrollState }),
            contentAlignment = contentAlignment
        ) {

            // Children are drawn in list order, so later entries are stacked above earlier ones
            // inside the Box.
            childrenList.forEach { child ->
                DynamicComponent(child)
            }
        }
    }
}
