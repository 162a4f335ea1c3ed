/*
 * Start-like-pro view model that adds no logic and hands its Application and SavedStateHandle
 * straight to PremiumViewModel.
 */
package com.telriro.premium.base.startLikePro

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import com.telriro.premium.base.PremiumViewModel

internal class StartLikeProViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : PremiumViewModel<StartLikeProState>(application, savedStateHandle)
