/*
 * Holds the composition locals through which a rendered node finds its enclosing Row or Column
 * scope and hands button actions to the host.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

/** The scope of the Row or Column that lays out the current node, for its "weight". */
val LocalRowScope: ProvidableCompositionLocal<RowScope?> = compositionLocalOf { null }
val LocalColumnScope: ProvidableCompositionLocal<ColumnScope?> = compositionLocalOf { null }

object CompositionLocals {
    /**
     * Static, with a no-op default: a Button's action does nothing unless the host provides a
     * handler, and providing a new one recomposes everything below it.
     */
    private val LocalActionHandler = staticCompositionLocalOf<(String) -> Unit> { {} }

    /** Receives a Button's "onClick" action string; the host provides it. */
    fun localActionHandler(): ProvidableCompositionLocal<(String) -> Unit> = LocalActionHandler
}
