/*
 * Relaunch screen whose behavior comes from PremiumActivity; it only supplies the lazily created
 * view model.
 */
package com.telriro.premium.base.relaunch

import androidx.activity.viewModels
import com.telriro.premium.base.PremiumActivity

internal class RelaunchActivity :
    PremiumActivity<RelaunchViewModel, RelaunchState>() {

    override val viewModel: RelaunchViewModel by viewModels()

}
