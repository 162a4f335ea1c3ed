/*
 * Test helpers that point the remote config's paywall key at the test backend, or clear it.
 */
package com.telriro.premiumhelper.serverdriven

import backend.Backend
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/** The backend stand-in's server-driven paywall files. */
const val BACKEND_PAYWALL = "https://${Backend.HOST}:8443/paywall"

/** Sets the remote config's paywall path (null: none, the library's own screens) and makes it active. */
fun setPaywall(url: String?) {
    FirebaseRemoteConfig.setRemoteValues(if (url == null) emptyMap() else mapOf("ph_paywall" to url))
    // A fetch with zero cache age followed by activate, both inside this call, before the test
    // continues.
    FirebaseRemoteConfig.getInstance().apply { fetch(0L); activate() }
}
