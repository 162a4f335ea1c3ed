/*
 * Reads the library's settings from Firebase Remote Config on each call, falling back to an
 * entry's own default, and names the three built-in paywall layouts. The companion's defaults map
 * is shared by every instance.
 */
package com.telriro.premiumhelper.configuration

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.telriro.premiumhelper.R

/** The premium library's settings: each entry's value, and the paywall layouts. */
class Configuration {
    val layoutIdStartLikePro: Int get() = R.layout.ph_activity_start_like_pro
    val layoutIdSubscribed: Int get() = R.layout.ph_activity_one_time_offer
    val layoutIdDefault: Int get() = R.layout.ph_activity_relaunch

    /** The value that Firebase Remote Config holds for the entry's key, else its default. */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(entry: ConfigurationEntry<T>): T {
        val remote = FirebaseRemoteConfig.getInstance()
        // Remote Config gives an empty string for a key it does not know, so an unknown key, or
        // one set to empty text, yields the default.
        if (remote.getString(entry.key).isEmpty()) return entry.default
        return when (entry.default) {
            is Boolean -> remote.getBoolean(entry.key)
            is Long -> remote.getLong(entry.key)
            else -> remote.getString(entry.key)
        } as T
    }

    companion object {
        private val defaults = mutableMapOf<String, String>()

        /** Every entry's default as text, by key; entries register themselves here. */
        fun defaults(): MutableMap<String, String> = defaults
    }
}
