// Part of the Play Billing stand-in (no such class in Play Billing): the product table that the
// stand-in sells from, the purchases that exist, and the hook through which a test, and nothing
// else, makes a purchase. Signatures are not Play's: checking them is the app's job.
package com.android.billingclient.api

import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

object BillingStandIn {
    private const val INAPP = BillingClient.SkuType.INAPP
    private const val SUBS = BillingClient.SkuType.SUBS

    /** Product id to its type and price. */
    private val products = mapOf(
        "tokens_1" to (INAPP to "$0.99"), "tokens_2" to (INAPP to "$1.49"), "tokens_5" to (INAPP to "$2.99"),
        "tokens_10" to (INAPP to "$4.99"), "tokens_25" to (INAPP to "$9.99"), "tokens_50" to (INAPP to "$16.99"),
        "25_tokens_for_5" to (INAPP to "$2.99"), "50_tokens_for_25" to (INAPP to "$9.99"),
        "unlock_all" to (INAPP to "$19.99"), "special_offer_premium" to (INAPP to "$9.99"), "remove_ads" to (INAPP to "$3.99"),
        "month_sub" to (SUBS to "$2.99"), "grubl_premium_3_months" to (SUBS to "$6.99"),
        "premium_yearly_7_days_trial" to (SUBS to "$29.99"),
        "premium_lifetime_offer" to (INAPP to "$19.99"), "premium_lifetime" to (INAPP to "$39.99"),
    )

    internal val clients = mutableListOf<BillingClient>()
    /** Purchases that exist, by purchase token. */
    internal val owned = linkedMapOf<String, Purchase>()
    /** The product of the last billing flow launched and not yet completed. */
    var launchedSku: String? = null
        internal set

    internal fun details(sku: String): SkuDetails? = products[sku]?.let { (type, price) ->
        SkuDetails(JSONObject().put("productId", sku).put("type", type).put("price", price).toString())
    }

    /** Test hook: the user pays for [sku] (by default the open flow's product); every connected client hears of it. */
    fun completePurchase(sku: String? = launchedSku): Purchase {
        requireNotNull(sku?.let { details(it) }) { "no such product: $sku" }
        launchedSku = null
        val json = JSONObject().put("orderId", "GPA.standin-" + (owned.size + 1)).put("productId", sku)
            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
            .put("purchaseToken", UUID.randomUUID().toString()).put("acknowledged", false).toString()
        val digest = MessageDigest.getInstance("SHA-256").digest(json.toByteArray())
        val purchase = Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP))
        owned[purchase.purchaseToken] = purchase
        // Only the running app's clients hear of it: those of an earlier run of the app are gone.
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
        clients.filter { it.app === app }.forEach { it.deliver(listOf(purchase)) }
        return purchase
    }

    /** Test hook: no purchases, flows or clients, as on a fresh device. */
    fun reset() {
        clients.clear(); owned.clear(); launchedSku = null
    }
}
