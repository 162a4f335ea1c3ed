/*
 * Builds and holds the library's single shared object. The constructor wires its parts in order:
 * the preferences feed the premium status, the debug data feeds analytics, and billing, built
 * last, takes the configuration, the status and the app's purchase check. getInstance() throws
 * IllegalStateException until initialize() has run. Calling initialize() again replaces the
 * instance with a new one.
 */
package com.telriro.premiumhelper

import android.app.Application
import android.content.pm.ApplicationInfo
import com.android.billingclient.api.Purchase
import com.telriro.premiumhelper.billing.PremiumBilling
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.ui.settings.secret.dialog.DebugDataManager

/**
 * The premium library's one instance: its preferences, configuration, analytics, the premium status
 * and the billing connection behind it, and what it records for its debug panel. The app makes it as it starts, with initialize(),
 * handing in its purchase check.
 */
class PremiumHelper private constructor(application: Application, purchaseCheck: (Purchase) -> Boolean) {
    val preferences = Preferences(application)
    val configuration = Configuration()
    private val debugRepository = DebugDataManager()
    val analytics = Analytics(debugRepository)
    val premiumStatus = PremiumStatus(preferences)

    /** The contrast check runs only in a debuggable build, and there only when configured. */
    val isContrastCheckerEnabled =
        application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    internal val billing = PremiumBilling(application, configuration, premiumStatus, purchaseCheck)

    fun getDebugRepository(): DebugDataManager = debugRepository

    companion object {
        /**
         * Volatile, so a thread reading the instance sees the one another thread stored.
         */
        @Volatile
        private var instance: PremiumHelper? = null

        @JvmStatic
        fun getInstance(): PremiumHelper = checkNotNull(instance) { "PremiumHelper is not initialized" }

        @JvmStatic
        fun initialize(application: Application, purchaseCheck: (Purchase) -> Boolean) {
            instance = PremiumHelper(application, purchaseCheck)
        }
    }
}
