package com.telriro.premium.base.relaunch

/** Names the relaunch paywall screen in its activity's and view model's type; it holds no data. */
object RelaunchState
