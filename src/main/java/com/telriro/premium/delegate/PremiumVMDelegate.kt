/*
 * Handles a paywall screen's offer loading and purchasing for its view model. initialize() stores
 * the screen's three functions, logs the paywall_shown event and starts the first load.
 * loadOffers() asks the billing connection for the configured product ids, builds the screen state
 * from the result and publishes it through loadState. startPurchase() hands the offer's product id
 * to billing, which sends CloseScreen into events once the purchase is paid.
 */
package com.telriro.premium.delegate

import android.app.Activity
import androidx.core.os.bundleOf
import com.telriro.premium.base.LoadState
import com.telriro.premium.base.PremiumUiEvent
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.billing.PremiumOffer
import com.telriro.premiumhelper.util.PaywallType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import paywall.PaywallDefaults

/**
 * Loads a paywall screen's offers through the library's billing connection into [loadState], buys
 * them, and closes the screen once its purchase is paid.
 */
class PremiumVMDelegate<T>(
    private val scope: CoroutineScope,
    private val args: PremiumScreenArgs,
    private val paywallType: PaywallType,
    private val screenName: String,
    private val defaults: PaywallDefaults,
) : PremiumDelegateHost<T> {
    private val helper = PremiumHelper.getInstance()
    private val _loadState = MutableStateFlow<LoadState<T>>(LoadState.Loading)
    override val loadState: StateFlow<LoadState<T>> = _loadState.asStateFlow()
    /**
     * Buffered, so trySend from the billing callback does not wait; an event stays queued until
     * the screen collects it, and each event goes to one collector.
     */
    private val _events = Channel<PremiumUiEvent>(Channel.BUFFERED)
    override val events: Flow<PremiumUiEvent> = _events.receiveAsFlow()

    var offers: List<PremiumOffer> = emptyList()
        private set
    /**
     * Set only by initialize, which must run before loadOffers reads them.
     */
    private lateinit var configValues: () -> List<String>
    private lateinit var buildState: (List<PremiumOffer>) -> T
    private lateinit var onOffersLoaded: suspend () -> Unit

    fun initialize(
        configValues: () -> List<String>,
        buildState: (List<PremiumOffer>) -> T,
        onOffersLoaded: suspend () -> Unit,
    ) {
        this.configValues = configValues
        this.buildState = buildState
        this.onOffersLoaded = onOffersLoaded
        // The caller's source wins; the defaults' source is used when none was passed.
        val source = args.source ?: defaults.source
        helper.analytics.logEvent("paywall_shown", bundleOf("screen" to screenName, "type" to paywallType.name, "source" to source))
        loadOffers { }
    }

    fun loadOffers(callback: () -> Unit) {
        scope.launch {
            _loadState.value = LoadState.Loading
            try {
                // offers changes only when billing returns a list, so a failed load keeps the last
                // one.
                offers = helper.billing.loadOffers(configValues())
                _loadState.value = LoadState.Success(buildState(offers))
                onOffersLoaded()
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled scope ends the load instead of showing it as
                // Failed.
                throw e
            } catch (e: Exception) {
                _loadState.value = LoadState.Failed(e)
            }
            // Reached after success or failure, but not after cancellation.
            callback()
        }
    }

    fun startPurchase(offer: PremiumOffer, activity: Activity) {
        val productId = when (offer) {
            is PremiumOffer.Simple -> offer.productId
            is PremiumOffer.Product -> offer.details.productId
            is PremiumOffer.Formatted -> offer.productId
        }
        helper.billing.purchase(activity, productId) { _events.trySend(PremiumUiEvent.CloseScreen) }
    }
}
