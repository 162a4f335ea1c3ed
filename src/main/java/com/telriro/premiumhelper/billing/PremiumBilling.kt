/*
 * Connects to Play Billing as soon as it is built. Once the connection is up, refreshStatus()
 * counts the user's paid, verified purchases of the three configured offers into the premium
 * status and acknowledges them; it runs again after every successful purchase update. loadOffers()
 * waits for the connection, then fetches product details and keeps them. purchase() can only
 * launch the flow for a product that a load has kept.
 */
package com.telriro.premiumhelper.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.telriro.premiumhelper.PhConfigKeys
import com.telriro.premiumhelper.PremiumStatus
import com.telriro.premiumhelper.configuration.Configuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The library's Play Billing connection: it finds the user's purchases of the library's offers for
 * the premium status, loads offers and starts their purchase. Only purchases that pass the app's
 * purchase check ([verified]) count.
 */
internal class PremiumBilling(
    context: Context,
    private val configuration: Configuration,
    private val status: PremiumStatus,
    private val verified: (Purchase) -> Boolean,
) : PurchasesUpdatedListener {
    /**
     * Play Billing requires pending purchases to be enabled; this object itself receives the
     * purchase updates.
     */
    private val client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()
    /**
     * Completes only once: loadOffers waits on it, and if setup fails every wait throws that
     * failure.
     */
    private val connected = CompletableDeferred<Unit>()
    /**
     * Filled by loadOffers and read by purchase, keyed by product id.
     */
    private val details = mutableMapOf<String, SkuDetails>()
    /** What to do when a launched purchase is paid, by product id. */
    private val onPaid = mutableMapOf<String, () -> Unit>()

    init {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    connected.complete(Unit)
                    refreshStatus()
                } else {
                    connected.completeExceptionally(IllegalStateException("Billing unavailable: ${billingResult.responseCode}"))
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // A cancelled or failed update changes nothing, and the waiting paid actions stay
        // registered.
        if (billingResult.responseCode != BillingResponseCode.OK) return
        refreshStatus()
        // Pending purchases do not count; each paid action is removed as it runs, so it runs once,
        // after refreshStatus has run.
        purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && verified(it) }
            .forEach { onPaid.remove(it.sku)?.invoke() }
    }

    private fun refreshStatus() {
        val offers = listOf(PhConfigKeys.PH_MAIN_OFFER, PhConfigKeys.PH_ONE_TIME_OFFER, PhConfigKeys.PH_ONE_TIME_OFFER_OLD_PRICE)
            .map { configuration[it] }
        val subs = client.queryPurchases(SkuType.SUBS)
        val inApp = client.queryPurchases(SkuType.INAPP)
        // If either query fails, the stored status is kept unchanged.
        if (subs.responseCode != BillingResponseCode.OK || inApp.responseCode != BillingResponseCode.OK) return
        fun owned(result: Purchase.PurchasesResult) = result.purchasesList.orEmpty()
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && it.sku in offers && verified(it) }
        val ownedSubs = owned(subs)
        val ownedInApp = owned(inApp)
        // A verified lifetime in-app purchase alone gives premium true and subscribed false.
        status.update(premium = ownedSubs.isNotEmpty() || ownedInApp.isNotEmpty(), subscribed = ownedSubs.isNotEmpty())
        (ownedSubs + ownedInApp).filterNot { it.isAcknowledged }.forEach {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) {}
        }
    }

    /** The offers for [productIds], in that order, each with the store's price; unknown ids are left out. */
    suspend fun loadOffers(productIds: List<String>): List<PremiumOffer> {
        connected.await()
        // Both types are queried in turn, and a failed query throws to the caller.
        val found = query(SkuType.SUBS, productIds) + query(SkuType.INAPP, productIds)
        found.forEach { details[it.sku] = it }
        // The output follows the requested order: for ids [a, b] found as b then a, the offers
        // come as a, b; an id listed twice appears twice.
        return productIds.mapNotNull { id -> found.firstOrNull { it.sku == id } }
            .map { PremiumOffer.Formatted(it.sku, it.price) }
    }

    private suspend fun query(type: String, productIds: List<String>): List<SkuDetails> =
        suspendCancellableCoroutine { continuation ->
            val params = SkuDetailsParams.newBuilder().setSkusList(productIds).setType(type).build()
            client.querySkuDetailsAsync(params) { billingResult, list ->
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    continuation.resume(list.orEmpty())
                } else {
                    continuation.resumeWith(Result.failure(IllegalStateException("Offers not loaded: ${billingResult.responseCode}")))
                }
            }
        }

    /** Opens the store's purchase flow for a loaded offer; the status follows, and [paid] runs, once it is paid. */
    fun purchase(activity: Activity, productId: String, paid: () -> Unit) {
        // An id that no load has kept opens nothing, and paid never runs.
        val skuDetails = details[productId] ?: return
        val result = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
        // paid waits only for a flow that launched; a second launch for the same id replaces the
        // earlier action.
        if (result.responseCode == BillingResponseCode.OK) onPaid[productId] = paid
    }
}
