/*
 * Turns an offer into its display price. A Simple offer has none. A Product gives Play Billing's
 * one-time formatted price, or null when it has no one-time details, as with a subscription. A
 * Formatted offer gives its stored text.
 */
package com.telriro.premiumhelper.util

import android.content.Context
import com.telriro.premiumhelper.billing.PremiumOffer

/** Gives an offer's price as the paywall shows it. */
class PriceFormatter(context: Context) {
    enum class PriceFormat { LONG }

    fun format(offer: PremiumOffer, format: PriceFormat): String? = when (offer) {
        is PremiumOffer.Simple -> null
        is PremiumOffer.Product -> offer.details.oneTimePurchaseOfferDetails?.formattedPrice
        is PremiumOffer.Formatted -> offer.price
    }

    fun getCurrencyCode(offer: PremiumOffer.Product): String? =
        offer.details.oneTimePurchaseOfferDetails?.priceCurrencyCode
}
