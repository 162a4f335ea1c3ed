/*
 * Turns loaded premium offers and remote configuration into a ready-to-show PremiumUiState and
 * into the list of config strings that pick those offers. The mode follows two flags: a subscribed
 * user who did not come in through the start-like-pro screen gets the one-time offer mode, and
 * everyone else gets the main offer. The config list and createUiState follow the same order, with
 * index 0 as the main offer and index 1 as the old-price offer. getCtaTextResId chooses the button
 * label from the trial length, a custom string resource and a config switch.
 */
package com.telriro.premium.base

import android.content.Context
import androidx.annotation.StringRes
import com.telriro.premiumhelper.PhConfigKeys
import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.billing.PremiumOffer
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.util.PriceFormatter
import com.telriro.premiumhelper.util.SubscriptionUtils

class PremiumOffersCoordinator(
    private val appContext: Context,
    private val priceFormatter: PriceFormatter,
    private val configuration: Configuration
) {
    @StringRes
    @Suppress("MagicNumber")
    fun getCtaTextResId(offer: PremiumOffer): Int {
        // True for a Simple offer, since the safe cast yields null, and for a Product whose
        // details are null; it is always false for a Formatted offer.
        val isDefaultOffer =
            (offer as? PremiumOffer.Product)?.details == null && offer !is PremiumOffer.Formatted
        if (isDefaultOffer) {
            return R.string.ph_cta_default
        }

        // Reads the trial length from the product id, so a Product and a Formatted offer with the
        // same id get the same label.
        val trialState = when (offer) {
            is PremiumOffer.Simple -> SubscriptionUtils.FreeTrialPeriod.NONE
            is PremiumOffer.Product -> SubscriptionUtils.getTrialPeriod(offer.details.productId)
            is PremiumOffer.Formatted -> SubscriptionUtils.getTrialPeriod(offer.productId)
        }
        if (trialState == SubscriptionUtils.FreeTrialPeriod.NONE) {
            return R.string.ph_cta_no_trial
        } else {
            // First check if user set custom CTA - if yes, return that
            val ctaText = appContext.getString(R.string.ph_cta_custom)
            if (ctaText.isNotBlank()) {
                return R.string.ph_cta_custom
            } else {
                // With the switch on, a seven-day trial gives ph_cta_trial_7_days; with it off, a
                // trial offer falls back to the default label.
                return if (configuration[PhConfigKeys.PH_SHOW_TRIAL_ON_CTA]) {
                    when (trialState) {
                        SubscriptionUtils.FreeTrialPeriod.NONE -> R.string.ph_cta_no_trial
                        SubscriptionUtils.FreeTrialPeriod.SEVEN_DAYS -> R.string.ph_cta_trial_7_days
                        SubscriptionUtils.FreeTrialPeriod.THREE_DAYS -> R.string.ph_cta_trial_3_days
                        SubscriptionUtils.FreeTrialPeriod.THIRTY_DAYS -> R.string.ph_cta_trial_30_days
                    }
                } else {
                    return R.string.ph_cta_default
                }
            }
        }
    }

    fun createUiState(
        offers: List<PremiumOffer>,
        isSubscribed: Boolean,
        isStartLikePro: Boolean,
    ): PremiumUiState {
        val mainOffer = offers.firstOrNull()
            ?: throw RuntimeException("Main Offer details not found")

        // Decides the one-time offer mode; for example, isSubscribed=true with
        // isStartLikePro=false gives true, and any other pairing gives false.
        val default = isSubscribed && !isStartLikePro
        val ctaButtonText = if (default) R.string.ph_cta_one_time_offer else getCtaTextResId(mainOffer)

        // In one-time mode the price comes from the product's one-time purchase details, or from
        // the Formatted price, and a Simple offer gives null; otherwise the price formatter builds
        // the long form.
        val priceText = if (default) {
            when (mainOffer) {
                is PremiumOffer.Product ->
                    mainOffer.details.oneTimePurchaseOfferDetails?.formattedPrice

                is PremiumOffer.Formatted ->
                    mainOffer.price
                else -> null
            }
        } else {
            priceFormatter.format(mainOffer, PriceFormatter.PriceFormat.LONG)
        }

        // The second offer exists only in one-time mode, where it is the crossed-out old price; a
        // one-element list gives null.
        val oldOffer = offers.getOrNull(1)
        val oldPriceText = if (default) {
            when (oldOffer) {
                is PremiumOffer.Product ->
                    oldOffer.details.oneTimePurchaseOfferDetails?.formattedPrice

                is PremiumOffer.Formatted ->
                    oldOffer.price

                else -> null
            }
        } else {
            null
        }

        // The currency code is filled only for users who are not subscribed and only when the main
        // offer is a Product.
        val currencyCode = if (!isSubscribed) {
            (mainOffer as? PremiumOffer.Product)?.let(priceFormatter::getCurrencyCode)
        } else {
            null
        }

        val termsUrl = configuration[PhConfigKeys.PH_TERMS_URL] as String
        val privacyUrl = configuration[PhConfigKeys.PH_PRIVACY_URL] as String

        return PremiumUiState(
            ctaButtonText = ctaButtonText,
            priceText = priceText,
            currencyCode = currencyCode,
            oldPriceText = oldPriceText,
            termsUrl = termsUrl,
            privacyUrl = privacyUrl,
            isOneTimeOfferAvailable = default,
            isStartLikeAPro = isStartLikePro,
        )
    }

    fun getStringConfigValues(isSubscribed: Boolean, isStartLikePro: Boolean): List<String> {
        // In one-time mode both keys are kept, giving a list like [one-time offer, old price];
        // otherwise the null is filtered out and only the main offer key is left.
        val keys = listOf(
            if (isSubscribed && !isStartLikePro) PhConfigKeys.PH_ONE_TIME_OFFER else PhConfigKeys.PH_MAIN_OFFER,
            if (isSubscribed && !isStartLikePro) PhConfigKeys.PH_ONE_TIME_OFFER_OLD_PRICE else null
        )

        return keys
            .filterNotNull()
            .map { configuration[it] as String }
    }
}
