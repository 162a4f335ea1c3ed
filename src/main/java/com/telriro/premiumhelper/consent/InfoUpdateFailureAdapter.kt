/*
 * Adapts a Kotlin function to UMP's consent-info failure listener, passing the error through
 * unchanged.
 */
package com.telriro.premiumhelper.consent

import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError

internal class InfoUpdateFailureAdapter(
    private val function: (FormError) -> Unit
) : ConsentInformation.OnConsentInfoUpdateFailureListener {

    override fun onConsentInfoUpdateFailure(formError: FormError) {
        function.invoke(formError)
    }
}
