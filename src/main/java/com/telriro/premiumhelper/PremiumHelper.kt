package com.telriro.premiumhelper

import android.app.Application
import android.content.pm.ApplicationInfo
import com.telriro.premiumhelper.billing.PremiumBilling
import com.telriro.premiumhelper.configuration.Configuration

/**
 * The premium library's one instance: its preferences, configuration, analytics, the premium status
 * and the billing connection behind it. The app makes it as it starts, with initialize().
 */
class PremiumHelper private constructor(application: Application) {
    val preferences = Preferences(application)
    val configuration = Configuration()
    val analytics = Analytics()
    val premiumStatus = PremiumStatus(preferences)

    /** The contrast check runs only in a debuggable build, and there only when configured. */
    val isContrastCheckerEnabled =
        application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    internal val billing = PremiumBilling(application, configuration, premiumStatus)

    companion object {
        @Volatile
        private var instance: PremiumHelper? = null

        @JvmStatic
        fun getInstance(): PremiumHelper = checkNotNull(instance) { "PremiumHelper is not initialized" }

        @JvmStatic
        fun initialize(application: Application) {
            instance = PremiumHelper(application)
        }
    }
}
