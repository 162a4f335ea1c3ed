package com.telriro.premium.base

import androidx.annotation.StringRes

/**
 * Immutable snapshot of premium screen state.
 *
 * All text fields are pre-formatted for display - Views should pass them directly to UI.
 */
data class PremiumUiState(
    val isOneTimeOfferAvailable: Boolean,
    val isStartLikeAPro: Boolean,
    @get:StringRes val ctaButtonText: Int,
    val priceText: String?,
    val currencyCode: String?,
    val oldPriceText: String?,
    val termsUrl: String,
    val privacyUrl: String
) {
    /**
     * Prints under the label PhPremiumUiSuccess rather than the class name.
     */
    override fun toString(): String =
        "PhPremiumUiSuccess(isOneTimeOfferAvailable=" + isOneTimeOfferAvailable +
            ", isStartLikeAPro=" + isStartLikeAPro + ", ctaButtonText=" + ctaButtonText +
            ", priceText=" + priceText + ", currencyCode=" + currencyCode +
            ", oldPriceText=" + oldPriceText + ", termsUrl=" + termsUrl +
            ", privacyUrl=" + privacyUrl + ")"
}
