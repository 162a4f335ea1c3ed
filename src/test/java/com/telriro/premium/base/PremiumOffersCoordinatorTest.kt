/*
 * Robolectric unit tests of PremiumOffersCoordinator, built from the application, a PriceFormatter
 * and a default Configuration. They check which CTA string resource each product id gets, how the
 * subscribed and startLikePro flags shape the UI state, and that an empty offer list throws.
 */
package com.telriro.premium.base

import com.telriro.premiumhelper.R
import com.telriro.premiumhelper.billing.PremiumOffer
import com.telriro.premiumhelper.configuration.Configuration
import com.telriro.premiumhelper.util.PriceFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PremiumOffersCoordinatorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val coordinator = PremiumOffersCoordinator(app, PriceFormatter(app), Configuration())
    private val offer = PremiumOffer.Formatted("lifetime", "$19.99")
    /**
     * The second offer supplies the old price that the one-time offer state shows.
     */
    private val oldPrice = PremiumOffer.Formatted("lifetime_full", "$39.99")

    @Test
    fun ctaTextFollowsTheTrialInTheProductId() {
        // The trial length is read from the id: 3_days and 30_days pick their own strings, and an
        // id without one gets the no-trial text.
        fun cta(id: String) = coordinator.getCtaTextResId(PremiumOffer.Formatted(id, "$1"))
        assertEquals(R.string.ph_cta_trial_3_days, cta("premium_3_days_trial"))
        assertEquals(R.string.ph_cta_trial_30_days, cta("premium_30_days_trial"))
        assertEquals(R.string.ph_cta_no_trial, cta("premium_yearly"))
        // A Simple offer gets the default CTA even with an id that gives the no-trial text as a
        // Formatted offer.
        assertEquals(R.string.ph_cta_default, coordinator.getCtaTextResId(PremiumOffer.Simple("premium_yearly")))
    }

    @Test
    fun oneTimeOfferOnlyForASubscriberOutsideStartLikePro() {
        // Subscribed but not startLikePro: the one-time offer is available, and the old price is
        // taken from the second offer.
        val relaunch = coordinator.createUiState(listOf(offer, oldPrice), isSubscribed = true, isStartLikePro = false)
        assertTrue(relaunch.isOneTimeOfferAvailable)
        assertEquals(R.string.ph_cta_one_time_offer, relaunch.ctaButtonText)
        assertEquals("$39.99", relaunch.oldPriceText)

        // The same subscriber with startLikePro gets neither the one-time offer nor an old price.
        val startLikePro = coordinator.createUiState(listOf(offer), isSubscribed = true, isStartLikePro = true)
        assertFalse(startLikePro.isOneTimeOfferAvailable)
        assertNull(startLikePro.oldPriceText)
        assertEquals(listOf("premium_yearly_7_days_trial"), coordinator.getStringConfigValues(true, true))
    }

    /**
     * Any RuntimeException, including a subclass, satisfies the expectation.
     */
    @Test(expected = RuntimeException::class)
    fun noOfferIsAnError() {
        coordinator.createUiState(emptyList(), isSubscribed = false, isStartLikePro = false)
    }
}
