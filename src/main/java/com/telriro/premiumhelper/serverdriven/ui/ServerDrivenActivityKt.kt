/*
 * Maps each ServerDrivenUiState to its screen. Loading shows a centered spinner and NoLayout
 * finishes the hosting activity. Content hands its tree, store, reducers and menu items to
 * ServerDrivenRenderer.
 */
@file:JvmName("ServerDrivenActivityKt")

package com.telriro.premiumhelper.serverdriven.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.telriro.premiumhelper.serverdriven.ServerDrivenRenderer
import log.Logger

@Composable
internal fun ContentView(state: ServerDrivenUiState) {
    when (state) {
        ServerDrivenUiState.Loading -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }

        ServerDrivenUiState.NoLayout -> {
            val activity = LocalActivity.current
            // Keyed on the activity, the effect runs once on entering this state rather than on
            // every recomposition. If the composition has no activity, nothing is finished.
            LaunchedEffect(activity) {
                if (activity != null) {
                    Logger.log("[SERVER_DRIVEN] No layout found for SDU, finishing")
                    activity.finish()
                }
            }
        }

        is ServerDrivenUiState.Content -> {
            ServerDrivenRenderer.render(
                state.componentsTree,
                state.stateStore,
                state.reducers,
                state.menuItems,
            )
        }
    }
}
