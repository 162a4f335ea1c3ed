/*
 * Backs a premium screen: it reads the screen arguments, chooses a layout, and hands offer loading
 * and purchasing to a PremiumVMDelegate, passing it lambdas that pick the config keys and build
 * the UI state through PremiumOffersCoordinator. Once offers load, a subscribed user outside the
 * start-like-pro flow gets a one-day countdown, shown through timerText as HH:MM:SS. When the
 * countdown finishes it reloads the offers, which can start the countdown again. Declaration order
 * matters, because the delegate is built during construction and calls layoutId().
 */
package com.telriro.premium.base

import android.app.Activity
import android.app.Application
import android.os.CountDownTimer
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.telriro.premium.delegate.PremiumDelegateHost
import com.telriro.premium.delegate.PremiumScreenArgs
import com.telriro.premium.delegate.PremiumScreenType
import com.telriro.premium.delegate.PremiumVMDelegate
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.billing.PremiumOffer
import com.telriro.premiumhelper.PhConfigKeys
import com.telriro.premiumhelper.util.PaywallType
import com.telriro.premiumhelper.util.PriceFormatter
import com.telriro.premiumhelper.util.theme.RuntimeContrastChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import paywall.PaywallDefaults
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Base ViewModel for premium screens: loads offers through [PremiumVMDelegate] and builds [PremiumUiState].
 *
 * @param application The application instance. Must not be null.
 * @param savedStateHandle Used to read the screen arguments. Must not be null.
 */
abstract class PremiumViewModel<S> protected constructor(
    application: Application,
    savedStateHandle: SavedStateHandle,
    protected val offersCoordinator: PremiumOffersCoordinator = PremiumOffersCoordinator(
        application,
        PriceFormatter(application),
        PremiumHelper.getInstance().configuration
    )
) : AndroidViewModel(application), PremiumDelegateHost<PremiumUiState> {

    /**
     * Declared before the delegate, because layoutId() reads isSubscribed while the delegate is
     * being constructed; the status is read once and then cached for the ViewModel's life.
     */
    private val subscribedLazy = lazy { checkSubscribed() }

    private val screenArgs = PremiumScreenArgs.create(savedStateHandle)
    /** Known before the delegate is made, since layoutId() names the delegate's screen from it. */
    val isStartLikePro = screenArgs.screenType == PremiumScreenType.START_LIKE_PRO

    /**
     * Built during construction, so the fields used by layoutId() must already be set;
     * countDownTimer and _timerText, declared below, are not set yet at that point.
     */
    private val delegate: PremiumVMDelegate<PremiumUiState> = PremiumVMDelegate(
        scope = viewModelScope,
        args = screenArgs,
        paywallType = PaywallType.DEFAULT,
        screenName = application.resources.getResourceName(layoutId()),
        defaults = PaywallDefaults.create(application)
    )

    /**
     * Start-like-pro takes priority, so a subscribed user on that screen still gets the
     * start-like-pro layout.
     */
    open fun layoutId(): Int = when {
        isStartLikePro -> {
            PremiumHelper.getInstance().configuration.layoutIdStartLikePro
        }
        isSubscribed -> {
            PremiumHelper.getInstance().configuration.layoutIdSubscribed
        }
        else -> {
            PremiumHelper.getInstance().configuration.layoutIdDefault
        }
    }
    override val loadState: StateFlow<LoadState<PremiumUiState>>
        get() = delegate.loadState
    override val events: Flow<PremiumUiEvent>
        get() = delegate.events
    /**
     * Non-null only while a countdown runs, and startCountdown uses it to avoid starting a second
     * timer.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Stays null until the first tick, so the screen can hide the timer until then.
     */
    private val _timerText: MutableStateFlow<String?> = MutableStateFlow(null)
    val timerText: StateFlow<String?> = _timerText.asStateFlow()
    val isSubscribed: Boolean
        get() = subscribedLazy.value

    init {
        // The delegate calls these lambdas; configValues and buildState read the same two flags,
        // so the keys and the state always agree on which mode is active.
        delegate.initialize(
            configValues = {
                offersCoordinator.getStringConfigValues(isSubscribed, isStartLikePro)
            },
            buildState = { offers ->
                buildUiState(offers)
            },
            onOffersLoaded = {
                handleOffersLoaded()
            }
        )
    }

    /** Clear timer when ViewModel is cleared */
    override fun onCleared() {
        super.onCleared()
        // Cancelling stops ticks from writing timer text after the ViewModel is gone.
        countDownTimer?.cancel()
    }

    private suspend fun handleOffersLoaded() {
        if (isSubscribed && isStartLikePro.not()) {
            // CountDownTimer delivers its ticks through a Handler, so it is created and started on
            // the main thread; this also keeps the countDownTimer check and its assignment on a
            // single thread.
            withContext(Dispatchers.Main.immediate) {
                startCountdown()
            }
        }
    }

    private fun buildUiState(offers: List<PremiumOffer>): PremiumUiState {
        return offersCoordinator.createUiState(offers, isSubscribed, isStartLikePro)
    }

    open fun refreshOffers() {
        // Reloads offers with an empty completion callback; when they arrive, onOffersLoaded runs
        // again and may start a new countdown.
        delegate.loadOffers { }
    }

    /** Starts the purchase of the first loaded offer; does nothing if no offer is loaded. */
    fun showPremiumOffer(activity: Activity) {
        val offer = delegate.offers.firstOrNull() ?: return
        delegate.startPurchase(offer, activity)
    }

    fun checkContrast(activity: AppCompatActivity) {
        // Two switches must both be on: the helper-wide flag and the remote config key.
        if (!PremiumHelper.getInstance().isContrastCheckerEnabled) return
        val configuration = PremiumHelper.getInstance().configuration
        if (configuration[PhConfigKeys.PH_ENABLE_CONTRAST_CHECKER]) {
            RuntimeContrastChecker().check(activity)
        }
    }

    private fun checkSubscribed(): Boolean {
        return PremiumHelper.getInstance().premiumStatus.isSubscribed
    }

    private fun startCountdown() {
        // Repeated offer loads reuse the running timer instead of stacking new ones.
        if (countDownTimer != null) return

        val ph = PremiumHelper.getInstance()
        ph.premiumStatus.resetCountdown()

        // The countdown runs for one day from its stored start
        val endTimestamp = ph.preferences.getCountdownStart() + 86400000L
        val startTimestamp = System.currentTimeMillis()

        val delta = endTimestamp - startTimestamp
        countDownTimer = CountdownTicker(delta, this)

        countDownTimer?.start()
    }

    private class CountdownTicker(
        millisInFuture: Long,
        private val model: PremiumViewModel<*>
    ) : CountDownTimer(millisInFuture, 1000) {
        /**
         * Clears the reference first so the startCountdown call triggered by the reload is not
         * blocked by the guard.
         */
        override fun onFinish() {
            model.countDownTimer = null
            model.refreshOffers()
        }

        override fun onTick(millisUntilFinished: Long) {
            // Hours are taken modulo 24, so whole days are dropped; for example, 3,723,000 ms
            // becomes 1 h, 2 min and 3 s, which is formatted as "01:02:03".
            val hours =
                TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 24
            val minutes =
                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60
            val seconds =
                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
            val timeLeftFormatted = String.format(
                Locale.getDefault(), "%02d:%02d:%02d",
                hours, minutes, seconds
            )
            model._timerText.value = timeLeftFormatted
        }
    }
}
