/*
 * Gathers user consent through Google's User Messaging Platform and publishes the outcome as a
 * ConsentResult in a state flow. On construction, one coroutine emits NotRequired at once for
 * premium users or when the consent request is turned off. Otherwise it waits for an activity to
 * start, refreshes consent info and emits UMP's status if ads can already be requested. A second
 * coroutine passes non-null results to ConsentResultCollector. gatherConsent runs the update and
 * the form on demand, and observeConsent suspends until some result exists.
 */
package com.telriro.premiumhelper.consent

import android.app.Activity
import android.app.Application
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.telriro.blytics.onConsentReady
import com.telriro.premiumhelper.Analytics
import com.telriro.premiumhelper.PhConfigKeys
import com.telriro.premiumhelper.Preferences
import com.telriro.premiumhelper.configuration.Configuration
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import logging.Logger

class ConsentManager(
    internal val application: Application,
    private val phScope: CoroutineScope,
    internal val analytics: Analytics,
    private val configuration: Configuration,
    private val preferences: Preferences
) : ConsentGatherer {

    /**
     * UMP's per-application consent state; every status read and update goes through this one
     * instance.
     */
    private val consentInformation = UserMessagingPlatform.getConsentInformation(application)
    /**
     * Holds the status seen at the first successful consent-info update in this process; it is set
     * once and then kept.
     */
    private var initialConsent: ConsentResult? = null
    /**
     * Starts at null because initialConsent is still null here; readers drop the null, so
     * observeConsent waits for the first real emission.
     */
    private val consentFlow = MutableStateFlow(initialConsent)

    private fun isConsentRequestDisabled() =
        !configuration.get(PhConfigKeys.PH_CONSENT_REQUEST_ENABLED)

    /**
     * Evaluated again on each call, so a change to the premium flag or to the config value applies
     * from the next check on.
     */
    private fun shouldSkipConsent() =
        preferences.isPremium() || isConsentRequestDisabled()

    init {
        phScope.launch {
            // Premium users, or a disabled consent request, get NotRequired emitted without
            // contacting UMP.
            if (shouldSkipConsent()) {
                analytics.onConsentReady()
                emitConsent(ConsentResult.NotRequired)
                return@launch
            }

            // The UMP update needs an activity, so this suspends until one starts.
            val activity = awaitActivity()
            requestConsentInfoUpdate(activity)

            // When ads can't be requested yet, nothing is emitted here and the result is left to
            // gatherConsent.
            if (consentInformation.canRequestAds()) {
                analytics.onConsentReady()
                emitConsent()
            }
        }

        phScope.launch {
            consentFlow.filterNotNull().collect(ConsentResultCollector(this@ConsentManager))
        }
    }

    private suspend fun awaitActivity(): Activity =
        suspendCancellableCoroutine { continuation ->
            val waiter = ActivityStartWaiter(continuation, this)
            // Removes the waiter if the coroutine is cancelled before any activity starts, so it
            // doesn't stay registered.
            continuation.invokeOnCancellation {
                application.unregisterActivityLifecycleCallbacks(waiter)
            }
            application.registerActivityLifecycleCallbacks(waiter)
        }

    suspend fun observeConsent(): ConsentResult =
        consentFlow.filterNotNull().first()

    override suspend fun gatherConsent(activity: Activity): ConsentResult {
        if (shouldSkipConsent()) {
            analytics.onConsentReady()
            return ConsentResult.NotRequired.also {
                emitConsent(it)
            }
        }

        // A final result already emitted is returned without contacting UMP or showing the form
        // again.
        val currentConsent = consentFlow.value
        if (currentConsent != null && currentConsent.isFinal()) {
            return currentConsent
        }

        requestConsentInfoUpdate(activity)
        analytics.onConsentReady()
        // UMP shows the form only when it is required, and this suspends until the form is
        // dismissed.
        loadAndShowConsentForm(activity)
        emitConsent()

        // Reads back the status that emitConsent just stored.
        return consentFlow.value ?: ConsentResult.Unknown
    }

    override fun isPrivacyOptionsRequired(): Boolean {
        if (shouldSkipConsent()) return false

        return consentInformation.privacyOptionsRequirementStatus ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }

    val isConsentFormShown: Boolean
        get() {
            // True whenever UMP currently reports Obtained, whether the form was shown in this
            // session or in an earlier one.
            val shown = toConsentType(consentInformation) == ConsentResult.Obtained
            Logger.log("ConsentManager: isConsentFormShown - $shown")
            return shown
        }

    val isConsentFormShownInCurrentSession: Boolean
        get() {
            // True only if the first successful update in this process saw Required and UMP now
            // reports Obtained.
            val shown = initialConsent == ConsentResult.Required &&
                    toConsentType(consentInformation) == ConsentResult.Obtained
            Logger.log("ConsentManager: isConsentFormShownInCurrentSession - $shown")
            return shown
        }

    /**
     * Opens UMP's privacy options form; closing it only logs and does not emit a new result.
     */
    fun showPrivacyOptionsForm(activity: Activity) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { error ->
            onConsentFormClosed(error)
        }
    }

    private fun onConsentFormClosed(error: FormError?) {
        Logger.log("ConsentManager: ConsentForm was closed")
    }

    // Falls back to the status reported by the UMP SDK when no result is given
    private fun emitConsent(consentResult: ConsentResult? = null) {
        consentFlow.value = consentResult ?: toConsentType(consentInformation)
    }

    /**
     * Suspends until UMP reports success, resuming with null, or failure, resuming with the error.
     */
    private suspend fun requestConsentInfoUpdate(activity: Activity): FormError? =
        suspendCancellableCoroutine { continuation ->
            val debugSettings = ConsentDebugSettings.Builder(application)
                .build()

            // Marks the user as not under the age of consent; the debug settings are built with no
            // test options.
            val requestParameters = ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .setConsentDebugSettings(debugSettings)
                .build()

            consentInformation.requestConsentInfoUpdate(
                activity,
                requestParameters,
                InfoUpdateSuccessAdapter {
                    Logger.log("ConsentManager: requestConsentInfoUpdate SUCCESS")

                    if (initialConsent == null) {
                        initialConsent = toConsentType(consentInformation)
                    }

                    continuation.resume(null)
                },
                InfoUpdateFailureAdapter(ConsentUpdateFailureHandler(continuation))
            )
        }

    private suspend fun loadAndShowConsentForm(activity: Activity): FormError? =
        suspendCancellableCoroutine { continuation ->
            val listener = ConsentFormDismissListener(continuation)
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, listener)
        }

    /**
     * Maps UMP's consent status code to ConsentResult, so code 2 becomes Required; any code
     * outside 1 to 3 becomes Unknown.
     */
    private fun toConsentType(consentInformation: ConsentInformation): ConsentResult =
        when (consentInformation.consentStatus) {
            1 -> ConsentResult.NotRequired
            2 -> ConsentResult.Required
            3 -> ConsentResult.Obtained
            else -> ConsentResult.Unknown
        }
}
