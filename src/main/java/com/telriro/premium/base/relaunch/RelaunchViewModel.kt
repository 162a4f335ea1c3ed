/*
 * Relaunch view model with no logic of its own; it forwards Application and SavedStateHandle to
 * PremiumViewModel.
 */
package com.telriro.premium.base.relaunch

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import com.telriro.premium.base.PremiumViewModel

internal class RelaunchViewModel(
    application: Application,
    savedStateHandle: SavedStateHandle
) : PremiumViewModel<RelaunchState>(application, savedStateHandle)
