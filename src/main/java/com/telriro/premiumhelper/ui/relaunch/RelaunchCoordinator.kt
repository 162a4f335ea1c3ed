package com.telriro.premiumhelper.ui.relaunch

/** The paywall shown as the app is opened again; only its screens' marker is in use. */
object RelaunchCoordinator {
    /** Marks an activity that is a paywall screen. */
    interface PaywallScreen
}
