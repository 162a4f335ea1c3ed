/*
 * Maps a product id to a trial length by case-sensitive substring: "premium_yearly_7_days_trial"
 * gives SEVEN_DAYS, and an id with none of the three markers gives NONE.
 */
package com.telriro.premiumhelper.util

/** Reads a subscription's free trial from its product id, e.g. "premium_yearly_7_days_trial". */
object SubscriptionUtils {
    enum class FreeTrialPeriod { NONE, SEVEN_DAYS, THREE_DAYS, THIRTY_DAYS }

    fun getTrialPeriod(productId: String): FreeTrialPeriod = when {
        productId.contains("30_days_trial") -> FreeTrialPeriod.THIRTY_DAYS
        productId.contains("7_days_trial") -> FreeTrialPeriod.SEVEN_DAYS
        productId.contains("3_days_trial") -> FreeTrialPeriod.THREE_DAYS
        else -> FreeTrialPeriod.NONE
    }
}
