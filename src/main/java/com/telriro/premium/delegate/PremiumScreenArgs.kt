/*
 * Carries a paywall screen's type and source in intent extras. intent() writes them under two keys
 * and create() reads the same keys back from a SavedStateHandle, so both must keep the same names.
 */
package com.telriro.premium.delegate

import android.content.Context
import android.content.Intent
import androidx.lifecycle.SavedStateHandle
import com.telriro.premium.base.relaunch.RelaunchActivity
import com.telriro.premium.base.startLikePro.StartLikeProActivity
import com.telriro.premiumhelper.PhConfigKeys
import com.telriro.premiumhelper.PremiumHelper
import com.telriro.premiumhelper.serverdriven.ui.ServerDrivenActivity

/** A paywall screen's arguments: which screen it is and where it was opened from. */
data class PremiumScreenArgs(val screenType: PremiumScreenType, val source: String?) {

    /**
     * Opens the screen of [screenType] with these arguments: the server-driven paywall when the
     * configuration names one, else the library's own screen.
     */
    fun intent(context: Context): Intent {
        val screen = when {
            // A non-blank server-driven paywall setting wins over the screen type; otherwise only
            // START_LIKE_PRO gets its own screen.
            PremiumHelper.getInstance().configuration[PhConfigKeys.PH_PAYWALL].isNotBlank() -> ServerDrivenActivity::class.java
            screenType == PremiumScreenType.START_LIKE_PRO -> StartLikeProActivity::class.java
            else -> RelaunchActivity::class.java
        }
        return Intent(context, screen).putExtra(SCREEN_TYPE, screenType.name).putExtra(SOURCE, source)
    }

    companion object {
        private const val SCREEN_TYPE = "ph_screen_type"
        private const val SOURCE = "ph_source"

        fun create(handle: SavedStateHandle) = PremiumScreenArgs(
            handle.get<String>(SCREEN_TYPE)?.let { PremiumScreenType.valueOf(it) } ?: PremiumScreenType.RELAUNCH,
            handle[SOURCE]
        )
    }
}
