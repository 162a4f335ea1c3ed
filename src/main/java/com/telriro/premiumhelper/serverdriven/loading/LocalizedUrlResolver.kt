/*
 * Builds a pair of paywall JSON URLs from the paywall base URL in configuration: an English
 * fallback and a localized URL named after the context's first locale, read fresh on each
 * buildUrls call. getUrlPrefix takes the last folder name from such a URL.
 */
package com.telriro.premiumhelper.serverdriven.loading

import android.content.Context
import com.telriro.premiumhelper.PhConfigKeys
import com.telriro.premiumhelper.configuration.Configuration
import java.util.Locale

internal class LocalizedUrlResolver(
    private val configuration: Configuration,
) {
    data class Result(
        val localizedUrl: String,
        val fallbackUrl: String,
    )

    private fun resolveLanguage(context: Context): String {
        val currentLocale = context.resources.configuration.locales.get(0)
        return currentLocale?.language ?: Locale.getDefault().language
    }

    fun buildUrls(context: Context): Result {
        val paywallUrl = runCatching { configuration.get(PhConfigKeys.PH_PAYWALL) }.getOrDefault("")

        val fallbackUrl = "$paywallUrl/en.json"
        // Example: base "a/b" with language "de" gives fallback "a/b/en.json" and localized
        // "a/b/de.json".
        val localizedUrl = fallbackUrl.replace("/en.json", "/${resolveLanguage(context)}.json")

        return Result(localizedUrl, fallbackUrl)
    }

    companion object {
        /**
         * Example: "a/b/de.json" becomes "a/b", then "b"; a URL with no slash comes back whole.
         */
        fun getUrlPrefix(url: String): String {
            return url
                .substringBeforeLast('/')
                .substringAfterLast('/')
        }
    }
}
