package com.telriro.premium.delegate

import android.content.Context
import android.content.Intent
import androidx.lifecycle.SavedStateHandle
import com.telriro.premium.base.relaunch.RelaunchActivity
import com.telriro.premium.base.startLikePro.StartLikeProActivity

/** A paywall screen's arguments: which screen it is and where it was opened from. */
data class PremiumScreenArgs(val screenType: PremiumScreenType, val source: String?) {

    /** Opens the screen of [screenType] with these arguments. */
    fun intent(context: Context): Intent {
        val screen = when (screenType) {
            PremiumScreenType.START_LIKE_PRO -> StartLikeProActivity::class.java
            PremiumScreenType.RELAUNCH -> RelaunchActivity::class.java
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
