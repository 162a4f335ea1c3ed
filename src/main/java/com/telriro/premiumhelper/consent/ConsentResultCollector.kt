/*
 * Logs each consent result taken from ConsentManager's flow and reports consent resolution to
 * analytics once a result counts as final.
 */
package com.telriro.premiumhelper.consent

import com.telriro.blytics.onConsentResolved
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger

internal class ConsentResultCollector(
    private val manager: ConsentManager
) : FlowCollector<ConsentResult> {

    override suspend fun emit(value: ConsentResult) {
        Logger.log("ConsentManager: New consent RESULT - $value")
        if (value.isFinal()) {
            manager.analytics.onConsentResolved()
        }
    }
}
