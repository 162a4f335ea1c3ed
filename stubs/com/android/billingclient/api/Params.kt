// Stand-ins for Play Billing's request parameters (3.x API): SkuDetailsParams, BillingFlowParams,
// AcknowledgePurchaseParams and ConsumeParams, each made through its builder.
package com.android.billingclient.api

class SkuDetailsParams private constructor(val skusList: List<String>, val skuType: String) {
    class Builder internal constructor() {
        private var skus = listOf<String>()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skusList: List<String>) = apply { skus = skusList.toList() }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private var details: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { details = skuDetails }
        fun build() = BillingFlowParams(requireNotNull(details) { "SkuDetails must be set" })
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    companion object {
        @JvmStatic fun newBuilder() = PurchaseTokenBuilder(::AcknowledgePurchaseParams)
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    companion object {
        @JvmStatic fun newBuilder() = PurchaseTokenBuilder(::ConsumeParams)
    }
}

/** The builder of the parameters that name one purchase by its token. */
class PurchaseTokenBuilder<P> internal constructor(private val make: (String) -> P) {
    private var token: String? = null
    fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
    fun build(): P = make(requireNotNull(token) { "Purchase token must be set" })
}
