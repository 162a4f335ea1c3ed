/*
 * Lists the two premium screen kinds: start-like-pro and relaunch.
 */
package com.telriro.premium.delegate

enum class PremiumScreenType {
    START_LIKE_PRO,
    RELAUNCH
}
