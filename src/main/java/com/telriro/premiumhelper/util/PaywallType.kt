package com.telriro.premiumhelper.util

/** What kind of paywall a screen is, as its analytics events tell it. */
enum class PaywallType { DEFAULT, SERVER_DRIVEN }
