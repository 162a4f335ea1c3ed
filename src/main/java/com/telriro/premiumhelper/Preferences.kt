/*
 * Stores the premium flags and the countdown start in one private SharedPreferences file, so they
 * survive restarts; only this module can write them.
 */
package com.telriro.premiumhelper

import android.content.Context

/** The premium library's own stored values. */
class Preferences(context: Context) {
    private val prefs = context.getSharedPreferences("premium_helper", Context.MODE_PRIVATE)

    fun isPremium(): Boolean = prefs.getBoolean(IS_PREMIUM, false)

    fun isSubscribed(): Boolean = prefs.getBoolean(IS_SUBSCRIBED, false)

    internal fun setPurchaseStatus(premium: Boolean, subscribed: Boolean) {
        // Both flags go in one edit, so they are saved together; apply() updates the in-memory
        // values at once and writes to disk in the background.
        prefs.edit().putBoolean(IS_PREMIUM, premium).putBoolean(IS_SUBSCRIBED, subscribed).apply()
    }

    /** When the one-time offer's countdown started, in ms; 0 before the first one. */
    fun getCountdownStart(): Long = prefs.getLong(COUNTDOWN_START, 0L)

    internal fun setCountdownStart(time: Long) {
        prefs.edit().putLong(COUNTDOWN_START, time).apply()
    }

    private companion object {
        const val IS_PREMIUM = "is_premium"
        const val IS_SUBSCRIBED = "is_subscribed"
        const val COUNTDOWN_START = "one_time_offer_countdown_start"
    }
}
