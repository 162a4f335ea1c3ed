// Stand-in for Play Billing's BillingClient (com.android.billingclient:billing 3.x API), which the
// registry does not serve. It sells nothing: it answers from BillingStandIn's product table, and a
// purchase exists only when a test's own call (BillingStandIn.completePurchase) makes one.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?, internal val app: Context) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        /**
         * Checks nothing: Play Billing's build() throws an IllegalArgumentException when no
         * listener was set or pending purchases were not enabled.
         */
        fun build() = BillingClient(listener, context.applicationContext)
    }

    var isReady = false
        private set

    /**
     * Setup always succeeds and onBillingServiceDisconnected is never called, whereas Play Billing
     * can report a failed setup or a lost connection.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        BillingStandIn.clients.add(this)
        post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun endConnection() {
        isReady = false
        BillingStandIn.clients.remove(this)
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        if (!isReady) return post { listener.onSkuDetailsResponse(disconnected(), null) }
        val found = params.skusList.mapNotNull { BillingStandIn.details(it) }.filter { it.type == params.skuType }
        post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), found) }
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        if (!isReady) return Purchase.PurchasesResult(disconnected(), null)
        val owned = BillingStandIn.owned.values.filter { BillingStandIn.details(it.sku)?.type == skuType }
        return Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), owned)
    }

    /** Opens no payment screen: the flow stays open, unpaid, until a test completes it. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return disconnected()
        if (BillingStandIn.details(params.skuDetails.sku) == null) return BillingResult(BillingResponseCode.ITEM_UNAVAILABLE)
        BillingStandIn.launchedSku = params.skuDetails.sku
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Neither this nor consumeAsync checks isReady, while Play Billing answers
     * SERVICE_DISCONNECTED when the client is not connected.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = BillingStandIn.owned[params.purchaseToken]
        if (purchase != null) BillingStandIn.owned[params.purchaseToken] = purchase.acknowledged()
        post { listener.onAcknowledgePurchaseResponse(ownedResult(purchase)) }
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val purchase = BillingStandIn.owned.remove(params.purchaseToken)
        post { listener.onConsumeResponse(ownedResult(purchase), params.purchaseToken) }
    }

    internal fun deliver(purchases: List<Purchase>) {
        post { listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), purchases) }
    }

    private fun ownedResult(purchase: Purchase?) =
        BillingResult(if (purchase == null) BillingResponseCode.ITEM_NOT_OWNED else BillingResponseCode.OK)

    private fun disconnected() = BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)

    private fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
