/*
 * Bridges the UMP consent form's dismissal callback to a suspended coroutine: it resumes the
 * coroutine with the form error, or with null when the form closed without one, and
 * loadAndShowConsentForm awaits it.
 */
package com.telriro.premiumhelper.consent

import com.google.android.ump.ConsentForm
import com.google.android.ump.FormError
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import logging.Logger

internal class ConsentFormDismissListener(
    private val continuation: CancellableContinuation<FormError?>
) : ConsentForm.OnConsentFormDismissedListener {

    override fun onConsentFormDismissed(formError: FormError?) {
        Logger.log("ConsentManager: loadAndShowConsentFormIfRequired completed. Error - ${formError?.message}")
        continuation.resume(formError)
    }
}
