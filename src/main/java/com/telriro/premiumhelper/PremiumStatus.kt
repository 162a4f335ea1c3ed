/*
 * Tracks premium ownership: the billing connection writes it and listeners hear about it. The
 * flags themselves live in the preferences, so every read goes to them.
 */
package com.telriro.premiumhelper

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Whether the user owns one of the library's offers (premium) and whether that is a subscription,
 * as the billing connection last found; kept in the preferences between runs.
 */
class PremiumStatus internal constructor(private val preferences: Preferences) {
    /**
     * Copy-on-write, so a listener may subscribe while others are being called.
     */
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    val isPremium: Boolean get() = preferences.isPremium()
    val isSubscribed: Boolean get() = preferences.isSubscribed()

    /** Calls [listener] with the premium status now and again each time it changes. */
    fun subscribe(listener: (Boolean) -> Unit) {
        listeners += listener
        listener(isPremium)
    }

    internal fun update(premium: Boolean, subscribed: Boolean) {
        val changed = premium != isPremium
        preferences.setPurchaseStatus(premium, subscribed)
        // Listeners hear only a change of premium: a subscription replaced by a lifetime purchase
        // is premium both times, so nobody is called.
        if (changed) listeners.forEach { it(premium) }
    }

    /** Starts a new one-day countdown for the one-time offer once the last one has run out. */
    fun resetCountdown() {
        val now = System.currentTimeMillis()
        if (now - preferences.getCountdownStart() >= DAY_MS) preferences.setCountdownStart(now)
    }

    private companion object {
        const val DAY_MS = 86_400_000L
    }
}
