/*
 * Makes FontFamily values out of fonts installed on the device, one Font per requested weight; the
 * factory is how callers get a provider.
 */
package com.evritec.composeremote.component

// (Kept in this package: a top-level package "fonts" would shadow the fonts/ folder that
// Robolectric's native graphics loads from the class path.)

import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/** Gives the fonts that the device has under a family name ("serif", "sans-serif-condensed", ...). */
class FontProvider {
    /**
     * A blank name gives null; any other name is not checked against the device here.
     */
    suspend fun loadFontFamily(name: String, weights: List<FontWeight>): FontFamily? =
        if (name.isBlank()) null else FontFamily(weights.map { Font(DeviceFontFamilyName(name), it) })
}

object FontProviderFactory {
    fun create(): FontProvider = FontProvider()
}
