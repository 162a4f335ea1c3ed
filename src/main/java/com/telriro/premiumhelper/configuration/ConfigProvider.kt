/*
 * Names the configuration providers as a closed set, each pairing a lookup value with a display
 * name given by toString. fromValue matches a string against those values and falls back to
 * NoneProvider.
 */
package com.telriro.premiumhelper.configuration

sealed class ConfigProvider(val value: String) {
    data object TotoProvider : ConfigProvider("toto") {
        override fun toString() = "TotoConfig"
    }

    data object FirebaseProvider : ConfigProvider("firebase") {
        override fun toString() = "FirebaseConfig"
    }

    data object NoneProvider : ConfigProvider("") {
        override fun toString() = "None"
    }

    companion object {
        fun fromValue(value: String): ConfigProvider = when (value) {
            TotoProvider.value -> TotoProvider
            FirebaseProvider.value -> FirebaseProvider
            else -> NoneProvider
        }

    }
}
