/*
 * Resumes the coroutine waiting on requestConsentInfoUpdate with the UMP failure error after
 * logging its message; it is a plain function type so that InfoUpdateFailureAdapter can wrap it.
 */
package com.telriro.premiumhelper.consent

import com.google.android.ump.FormError
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import logging.Logger

internal class ConsentUpdateFailureHandler(
    private val continuation: CancellableContinuation<FormError?>
) : (FormError) -> Unit {

    override fun invoke(error: FormError) {
        Logger.log("ConsentManager: requestConsentInfoUpdate FAILED. Error - ${error.message}")
        continuation.resume(error)
    }
}
