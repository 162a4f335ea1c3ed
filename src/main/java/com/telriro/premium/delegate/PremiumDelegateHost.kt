/*
 * Declares what a paywall screen observes: the load state of its offers, and a stream of one-shot
 * events such as closing.
 */
package com.telriro.premium.delegate

import com.telriro.premium.base.LoadState
import com.telriro.premium.base.PremiumUiEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** What a paywall screen shows and does: its offers' load state and its one-shot events. */
interface PremiumDelegateHost<T> {
    val loadState: StateFlow<LoadState<T>>
    val events: Flow<PremiumUiEvent>
}
