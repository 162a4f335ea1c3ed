package com.telriro.premium.base

import android.app.Activity

/** One-shot events sent to the premium screen. */
sealed interface PremiumUiEvent {
    /**
     * Data object, so every instance is equal.
     */
    data object CloseScreen : PremiumUiEvent
    data class OpenNewScreen(val activityClass: Class<out Activity>) : PremiumUiEvent
}
