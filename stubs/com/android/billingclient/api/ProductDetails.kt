// Stand-in for Play Billing's ProductDetails (the 5.x name), which the premium library's
// PremiumOffer.Product wraps: a product id and, for a one-time product, its offer. The 3.x
// stand-in answers with SkuDetails, so nothing here makes one yet.
package com.android.billingclient.api

/**
 * Has none of the name, title, description, type or subscription offers of Play's ProductDetails.
 */
class ProductDetails internal constructor(
    val productId: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
) {
    class OneTimePurchaseOfferDetails internal constructor(val formattedPrice: String, val priceCurrencyCode: String)
}
