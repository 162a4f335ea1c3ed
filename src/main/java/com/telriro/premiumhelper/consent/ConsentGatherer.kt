/*
 * Contract for collecting user consent and for telling whether privacy options must be offered.
 */
package com.telriro.premiumhelper.consent

import android.app.Activity

interface ConsentGatherer {
    suspend fun gatherConsent(activity: Activity): ConsentResult
    fun isPrivacyOptionsRequired(): Boolean
}
