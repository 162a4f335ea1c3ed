// Stand-in for Play Billing's BillingResult: a response code.
package com.android.billingclient.api

/**
 * Carries no debug message, unlike Play's BillingResult.
 */
class BillingResult(val responseCode: Int)
