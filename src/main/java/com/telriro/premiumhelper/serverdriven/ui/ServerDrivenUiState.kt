/*
 * Models the server-driven paywall screen as three states that ServerDrivenViewModel moves
 * through: Loading until the layout JSON is fetched, then NoLayout or Content, whose stateStore is
 * refilled once the offers load.
 */
package com.telriro.premiumhelper.serverdriven.ui

import android.app.Activity
import com.evritec.composeremote.component.LayoutWithVariables

/** What the server-driven paywall shows: a spinner while its JSON loads, nothing (it closes), or the layout. */
internal sealed interface ServerDrivenUiState {
    data object Loading : ServerDrivenUiState

    /**
     * Set when the loader returns no JSON at all.
     */
    data object NoLayout : ServerDrivenUiState

    /**
     * The loaded layout; [stateStore] holds the variables the app adds (the offer's price and call
     * to action), [reducers] what a button's action does, [menuItems] the pages an action opens.
     */
    data class Content(
        val componentsTree: LayoutWithVariables,
        val stateStore: Map<String, Any?>,
        val reducers: Map<String, (Activity) -> Unit>,
        val menuItems: Map<String, String>,
    ) : ServerDrivenUiState
}
