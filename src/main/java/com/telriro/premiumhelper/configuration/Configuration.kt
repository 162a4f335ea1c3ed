package com.telriro.premiumhelper.configuration

import com.telriro.premiumhelper.R

/** The premium library's settings: each entry's value, and the paywall layouts. */
class Configuration {
    val layoutIdStartLikePro: Int get() = R.layout.ph_activity_start_like_pro
    val layoutIdSubscribed: Int get() = R.layout.ph_activity_one_time_offer
    val layoutIdDefault: Int get() = R.layout.ph_activity_relaunch

    operator fun <T> get(entry: ConfigurationEntry<T>): T = entry.default

    companion object {
        private val defaults = mutableMapOf<String, String>()

        /** Every entry's default as text, by key; entries register themselves here. */
        fun defaults(): MutableMap<String, String> = defaults
    }
}
