package com.evritec.composeremote.component

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Reads with no provider get a bare Any.
 */
private val objectState: ProvidableCompositionLocal<Any> = compositionLocalOf { Any() }
/**
 * Reads with no provider get null.
 */
private val booleanState: ProvidableCompositionLocal<Boolean?> = compositionLocalOf { null }
