package com.telriro.premiumhelper.billing

import com.android.billingclient.api.ProductDetails

/** An offer that a paywall shows and sells. */
sealed class PremiumOffer {
    /** An offer known by its product id only, with no price. */
    data class Simple(val productId: String) : PremiumOffer()

    /** An offer with the store's product details. */
    data class Product(val details: ProductDetails) : PremiumOffer()

    /** An offer with its price already formatted by the store. */
    data class Formatted(val productId: String, val price: String?) : PremiumOffer()
}
