/*
 * Drives the server-driven paywall. On creation it starts the offer delegate and, alongside it, a
 * coroutine that fetches the layout JSON and its images into layoutState. uiState combines that
 * layout with the delegate's loadState, so the screen sees Loading, then the layout, then the same
 * layout with price and call-to-action values once both are ready. uiState is shared eagerly in
 * viewModelScope, so it holds the latest state even before anything collects it. Buttons in the
 * layout call the reducers, which close the activity or buy the first loaded offer.
 */
package com.telriro.premiumhelper.serverdriven.ui

import android.app.Application
import android.net.ConnectivityManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.telriro.premium.base.LoadState
import com.telriro.premium.base.PremiumOffersCoordinator
import com.telriro.premium.base.PremiumUiState
import com.telriro.premium.delegate.PremiumScreenArgs
import com.telriro.premium.delegate.PremiumScreenType
import com.telriro.premium.delegate.PremiumVMDelegate
import com.telriro.premiumhelper.PhConfigKeys
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.serverdriven.loading.ImageCacher
import com.telriro.premiumhelper.serverdriven.loading.LocalizedUrlResolver
import com.telriro.premiumhelper.serverdriven.loading.ServerDrivenUiLoaderProvider
import com.telriro.premiumhelper.util.PaywallType
import com.telriro.premiumhelper.util.PriceFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import paywall.PaywallDefaults

/**
 * The server-driven paywall: loads its JSON (in the device's language, else English; from the
 * cache when offline) and its images, and sells the same offers as the library's own screens.
 */
internal class ServerDrivenViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle,
) : AndroidViewModel(application) {
    private val helper = PremiumHelper.getInstance()
    private val args = PremiumScreenArgs.create(savedStateHandle)
    private val isStartLikePro = args.screenType == PremiumScreenType.START_LIKE_PRO
    /**
     * Read here, at construction, and passed with isStartLikePro to both coordinator calls in
     * init.
     */
    private val isSubscribed = helper.premiumStatus.isSubscribed
    /**
     * Builds the config values and the UI state that the delegate works with, with prices
     * formatted by PriceFormatter.
     */
    private val offersCoordinator = PremiumOffersCoordinator(application, PriceFormatter(application), helper.configuration)

    /** Loads and buys the offers; its events close the screen once a purchase is paid. */
    val premiumDelegate = PremiumVMDelegate<PremiumUiState>(
        scope = viewModelScope,
        args = args,
        paywallType = PaywallType.SERVER_DRIVEN,
        screenName = SCREEN_NAME,
        defaults = PaywallDefaults.create(application),
    )

    /**
     * Only the loading coroutine in init writes this: it starts at Loading and is set once, to
     * NoLayout or Content.
     */
    private val layoutState = MutableStateFlow<ServerDrivenUiState>(ServerDrivenUiState.Loading)

    /** The layout, with the offer's price and call to action once they load. */
    val uiState: StateFlow<ServerDrivenUiState> = combine(layoutState, premiumDelegate.loadState) { layout, offers ->
        if (layout is ServerDrivenUiState.Content && offers is LoadState.Success) {
            // The store is replaced, not merged. With offers loaded, stateStore becomes price,
            // oldPrice and cta (the string for the offer's resource id ctaButtonText); until then
            // it stays the empty map from loadLayout.
            layout.copy(stateStore = mapOf(
                "price" to offers.data.priceText,
                "oldPrice" to offers.data.oldPriceText,
                "cta" to application.getString(offers.data.ctaButtonText),
            ))
        } else {
            // Loading, NoLayout, or Content while the offers are in any state but Success, all
            // passed on unchanged.
            layout
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ServerDrivenUiState.Loading)

    init {
        // Nothing needs doing when the offers arrive, because uiState picks them up from the
        // delegate's loadState.
        premiumDelegate.initialize(
            configValues = { offersCoordinator.getStringConfigValues(isSubscribed, isStartLikePro) },
            buildState = { offersCoordinator.createUiState(it, isSubscribed, isStartLikePro) },
            onOffersLoaded = {},
        )
        // Runs in viewModelScope, so if the view model is cleared before the layout loads, the
        // load is cancelled and layoutState stays Loading.
        viewModelScope.launch { layoutState.value = loadLayout(application) }
    }

    private suspend fun loadLayout(application: Application): ServerDrivenUiState {
        val urls = LocalizedUrlResolver(helper.configuration).buildUrls(application)
        val connectivity = application.getSystemService(ConnectivityManager::class.java)
        // cachedOnly is a lambda, so the network is checked each time the loader calls it; it is
        // true only while there is no active network.
        val tree = ServerDrivenUiLoaderProvider.createLoader(
            context = application,
            url = urls.localizedUrl,
            fallbackUrl = urls.fallbackUrl,
            analytics = helper.analytics,
            cachedOnly = { connectivity.activeNetwork == null },
        ).loadJson() ?: return ServerDrivenUiState.NoLayout
        // The images are in the cache before the layout shows.
        ImageCacher(application).fetchAndCacheImages(tree)
        // stateStore starts empty and uiState fills it. The purchase reducer buys the delegate's
        // first offer and does nothing while none has loaded. The menu items map to the terms and
        // privacy URLs from the configuration.
        return ServerDrivenUiState.Content(
            componentsTree = tree,
            stateStore = emptyMap(),
            reducers = mapOf(
                "close" to { activity -> activity.finish() },
                "purchase" to { activity -> premiumDelegate.offers.firstOrNull()?.let { premiumDelegate.startPurchase(it, activity) } },
            ),
            menuItems = mapOf(
                "terms" to helper.configuration[PhConfigKeys.PH_TERMS_URL],
                "privacy" to helper.configuration[PhConfigKeys.PH_PRIVACY_URL],
            ),
        )
    }

    companion object {
        /**
         * The screen name the delegate uses for its events.
         */
        private const val SCREEN_NAME = "server_driven_paywall"

        fun provideFactory(application: Application): ViewModelProvider.Factory = viewModelFactory {
            // createSavedStateHandle builds the handle from the creation extras, where
            // PremiumScreenArgs.create finds the screen's arguments.
            initializer { ServerDrivenViewModel(application, createSavedStateHandle()) }
        }
    }
}
