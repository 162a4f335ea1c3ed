/*
 * Hands a variables map to a Compose subtree by wrapping it under a "variables" key in a
 * composition local.
 */
package variable

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf

/** Holds {"variables": ...} for the subtree; DynamicComponent merges it over each node's map. */
val localVariables = compositionLocalOf<Map<String, Any?>> { emptyMap() }

object VariableProvider {
    @Composable
    fun Provide(variables: Map<String, Any?>, content: @Composable () -> Unit) {
        // An inner Provide replaces the outer map rather than merging with it. Outside any
        // Provide, the local is empty.
        CompositionLocalProvider(localVariables provides mapOf("variables" to variables), content = content)
    }
}
