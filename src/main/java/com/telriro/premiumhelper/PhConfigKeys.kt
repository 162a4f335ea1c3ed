/*
 * Lists the keys that Configuration reads, each with a default whose type decides whether the
 * value is read as a Boolean, Long or String. The three offer ids are also the only products the
 * billing connection counts toward premium.
 */
package com.telriro.premiumhelper

import com.telriro.premiumhelper.configuration.ConfigurationEntry

/** The premium library's configuration keys with their defaults. */
object PhConfigKeys {
    /** The offer a paywall shows and sells; a trial's length is read from its product id. */
    val PH_MAIN_OFFER = ConfigurationEntry("ph_main_offer", "premium_yearly_7_days_trial")
    /** For a subscriber: the one-time offer, and the product whose price it is shown against. */
    val PH_ONE_TIME_OFFER = ConfigurationEntry("ph_one_time_offer", "premium_lifetime_offer")
    val PH_ONE_TIME_OFFER_OLD_PRICE = ConfigurationEntry("ph_one_time_offer_old_price", "premium_lifetime")
    val PH_SHOW_TRIAL_ON_CTA = ConfigurationEntry("ph_show_trial_on_cta", true)
    val PH_TERMS_URL = ConfigurationEntry("ph_terms_url", "https://www.apphost.example/terms.html")
    val PH_PRIVACY_URL = ConfigurationEntry("ph_privacy_url", "https://www.apphost.example/privacy.html")
    val PH_ENABLE_CONTRAST_CHECKER = ConfigurationEntry("ph_enable_contrast_checker", false)
    /**
     * Read each time the paywall window gains or loses focus.
     */
    val PH_IS_PAYWALL_FULLSCREEN = ConfigurationEntry("ph_is_paywall_fullscreen", false)
    /**
     * Where the server-driven paywall's JSON lies (<path>/<language>.json, <path>/en.json): on the
     * app's backend, https://<server>:8443/paywall. Unset, the library's own paywall screens open.
     */
    val PH_PAYWALL = ConfigurationEntry("ph_paywall", "")
}
