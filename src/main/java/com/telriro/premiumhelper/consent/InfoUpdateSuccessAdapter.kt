/*
 * Adapts a no-argument Kotlin function to UMP's consent-info success listener.
 */
package com.telriro.premiumhelper.consent

import com.google.android.ump.ConsentInformation

internal class InfoUpdateSuccessAdapter(
    private val function: () -> Unit
) : ConsentInformation.OnConsentInfoUpdateSuccessListener {

    override fun onConsentInfoUpdateSuccess() {
        function.invoke()
    }
}
