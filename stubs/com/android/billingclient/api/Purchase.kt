// Stand-in for Play Billing's Purchase (3.x API, with getSku()), read from its original JSON.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * Malformed JSON fails only when a property is read, while Play's constructor throws JSONException
 * at once.
 */
class Purchase(val originalJson: String, val signature: String) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>?) {
        val responseCode: Int get() = billingResult.responseCode
    }

    private fun json() = JSONObject(originalJson)
    val sku: String get() = json().getString("productId")
    val purchaseToken: String get() = json().getString("purchaseToken")
    val purchaseTime: Long get() = json().getLong("purchaseTime")
    val isAcknowledged: Boolean get() = json().optBoolean("acknowledged")
    val purchaseState: Int
        get() = if (json().optInt("purchaseState") == 0) PurchaseState.PURCHASED else PurchaseState.PENDING

    internal fun acknowledged() = Purchase(json().put("acknowledged", true).toString(), signature)
}
