package com.telriro.premium.base

/**
 * Load state of the paywall offers. Used by [PremiumVMDelegate].
 */
sealed interface LoadState<out T> {
    /**
     * Loading and Failed carry no data, so they use Nothing and fit any type.
     */
    data object Loading : LoadState<Nothing>
    data class Success<T>(val data: T) : LoadState<T>
    data class Failed(val error: Exception) : LoadState<Nothing>
}
