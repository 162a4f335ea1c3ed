// Stand-in for Play Billing's SkuDetails (3.x API): a product as the store describes it, read from
// its JSON, which is also all that Gson stores of it.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * Parses its JSON on each read, while Play's constructor parses at once and throws JSONException.
 */
class SkuDetails(private val originalJson: String) {
    private fun json() = JSONObject(originalJson)
    val sku: String get() = json().getString("productId")
    val type: String get() = json().getString("type")
    val price: String get() = json().getString("price")
}
