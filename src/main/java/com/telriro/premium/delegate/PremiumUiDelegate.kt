/*
 * Connects an activity to a host's load-state and event flows. The delegate registers itself as a
 * lifecycle observer when it is built, and on create starts two collectors that run only while the
 * activity is started. Load states go to the StateRenderer, while events either open another
 * activity and finish this one or simply finish it.
 */
package com.telriro.premium.delegate

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.telriro.premium.base.LoadState
import com.telriro.premium.base.PremiumUiEvent
import kotlinx.coroutines.launch

internal class PremiumUiDelegate<SS>(
    private val activity: ComponentActivity,
    private val stateOwner: PremiumDelegateHost<SS>,
    private val renderer: StateRenderer<SS>
) : DefaultLifecycleObserver {

    init {
        // The lifecycle replays missed events to a new observer, so onCreate still fires if the
        // activity is already past CREATED.
        activity.lifecycle.addObserver(this)
    }

    private fun observeFlows() {
        activity.lifecycleScope.launch {
            // Both collectors are cancelled on each stop and restarted on each start, so nothing
            // renders or navigates while the activity is stopped.
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    stateOwner.loadState.collect { state ->
                        when (state) {
                            is LoadState.Loading -> renderer.showLoading()
                            is LoadState.Success -> renderer.render(state.data)
                            is LoadState.Failed -> renderer.showError(state.error)
                        }
                    }
                }
                launch {
                    stateOwner.events.collect { event ->
                        when (event) {
                            is PremiumUiEvent.OpenNewScreen -> {
                                activity.startActivity(Intent(activity, event.activityClass))
                                // Finishing right after starting the new screen replaces this one
                                // instead of leaving it underneath.
                                activity.finish()
                            }
                            PremiumUiEvent.CloseScreen -> {
                                activity.finish()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * This runs once per activity instance, so there is one collecting coroutine; a second call
     * would double every render and navigation.
     */
    override fun onCreate(owner: LifecycleOwner) {
        observeFlows()
    }

    /**
     * These overrides only call the default empty bodies.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    /**
     * Its calls arrive on the main thread, because lifecycleScope dispatches on Main.
     */
    interface StateRenderer<SS> {
        fun showLoading()
        fun render(state: SS)
        fun showError(error: Exception)

        companion object {
            // Each call returns a new renderer whose methods do nothing, so states are still
            // collected but then discarded.
            fun <SS> createNoOp(): StateRenderer<SS> = NoOpRenderer()

            private class NoOpRenderer<SS> : StateRenderer<SS> {
                override fun showLoading() {}
                override fun render(state: SS) {}
                override fun showError(error: Exception) {}
            }
        }
    }

}
