/*
 * Renders a server-sent layout by providing an action handler and handing the tree to
 * DynamicLayoutWithVariables, with the state store as its starting variables.
 */
package com.telriro.premiumhelper.serverdriven

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.evritec.composeremote.component.CompositionLocals
import com.evritec.composeremote.component.DynamicLayoutWithVariables
import com.evritec.composeremote.component.LayoutWithVariables

/** Draws a server-driven screen with composeremote; a button's action runs its reducer or opens its menu item's page. */
internal object ServerDrivenRenderer {
    @Composable
    fun render(
        componentsTree: LayoutWithVariables,
        stateStore: Map<String, Any?>,
        reducers: Map<String, (Activity) -> Unit>,
        menuItems: Map<String, String>,
    ) {
        // Outside an activity nothing is drawn.
        val activity = LocalActivity.current ?: return
        // A reducer named by the action runs first; only when there is none is a menu item's
        // address opened, and an unknown action is ignored.
        val onAction: (String) -> Unit = { action ->
            reducers[action]?.invoke(activity)
                ?: menuItems[action]?.let { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        }
        CompositionLocalProvider(CompositionLocals.localActionHandler() provides onAction) {
            DynamicLayoutWithVariables(componentsTree, initialVariables = stateStore)
        }
    }
}
