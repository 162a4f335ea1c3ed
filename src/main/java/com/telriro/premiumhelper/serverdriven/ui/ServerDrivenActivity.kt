/*
 * Hosts the server-driven paywall screen as a Compose activity. onCreate draws edge to edge and
 * hands rendering to ActivityContent. ActivityContent gets the activity-scoped
 * ServerDrivenViewModel, ties a PremiumUiDelegate to the activity and renders the view model's UI
 * state. Fullscreen is reapplied on every focus change from the live configuration flag.
 */
package com.telriro.premiumhelper.serverdriven.ui

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telriro.premium.delegate.PremiumUiDelegate
import com.telriro.premiumhelper.PhConfigKeys
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.ui.relaunch.RelaunchCoordinator
import com.telriro.premiumhelper.util.WindowUtils
import markers.ActivityMarker

internal class ServerDrivenActivity() : AppCompatActivity(), RelaunchCoordinator.PaywallScreen, ActivityMarker {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            ActivityContent(this@ServerDrivenActivity)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        val isFullScreenMode: Boolean =
            PremiumHelper.getInstance().configuration.get(PhConfigKeys.PH_IS_PAYWALL_FULLSCREEN)
        // Fullscreen applies only while the window has focus and the flag is on, so losing focus
        // always turns it off.
        WindowUtils.setFullscreen(this, hasFocus && isFullScreenMode)
    }

    private companion object {
        @Composable
        fun ActivityContent(activity: ServerDrivenActivity) {
            val application = activity.application

            val vmFactory = ServerDrivenViewModel.provideFactory(application)
            val viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
                "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
            }
            // The view model lives in the activity's store. The factory built above is used only
            // on first creation, and the same instance survives recompositions and configuration
            // changes.
            val viewModel: ServerDrivenViewModel = viewModel(
                viewModelStoreOwner = viewModelStoreOwner,
                factory = vmFactory
            )
            val premiumDelegate = viewModel.premiumDelegate
            // One delegate for the activity: it observes the lifecycle from its creation on.
            remember(activity, premiumDelegate) {
                // Keyed on the activity and the delegate, so a new instance is created only when
                // either of them changes.
                PremiumUiDelegate(
                    activity,
                    premiumDelegate,
                    PremiumUiDelegate.StateRenderer.createNoOp()
                )
            }

            // Collection pauses while the lifecycle is below STARTED, and each new state value
            // recomposes ContentView.
            ContentView(viewModel.uiState.collectAsStateWithLifecycle().value)
        }
    }
}
