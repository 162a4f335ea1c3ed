/*
 * Start-like-pro screen that inherits its behavior from PremiumActivity and only supplies the
 * lazily created view model.
 */
package com.telriro.premium.base.startLikePro

import androidx.activity.viewModels
import com.telriro.premium.base.PremiumActivity

internal class StartLikeProActivity :
    PremiumActivity<StartLikeProViewModel, StartLikeProState>() {

    override val viewModel: StartLikeProViewModel by viewModels()

}
