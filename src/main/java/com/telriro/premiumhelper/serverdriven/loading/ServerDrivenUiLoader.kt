package com.telriro.premiumhelper.serverdriven.loading

import com.evritec.composeremote.component.E_2

interface ServerDrivenUiLoader {
    /**
     * The network implementation returns null on failure and rethrows cancellation.
     */
    suspend fun loadJson(): E_2?
}
