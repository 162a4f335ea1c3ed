/*
 * Abstracts loading a server-driven layout, returning null when none is available.
 */
package com.telriro.premiumhelper.serverdriven.loading

import com.evritec.composeremote.component.LayoutWithVariables

interface ServerDrivenUiLoader {
    suspend fun loadJson(): LayoutWithVariables?
}
