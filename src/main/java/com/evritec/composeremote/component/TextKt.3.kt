package com.evritec.composeremote.component

import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * Matching is exact and case-sensitive, so "italic" or any unlisted string yields null.
 */
private fun parseFontStyle(value: String): FontStyle? {
    return when(value) {
        "Italic" -> FontStyle.Italic
        "Normal" -> FontStyle.Normal
        else -> null
    }
}

/**
 * Takes named weights or "100" to "900" with or without a "W" prefix; null, lowercase or other
 * values, such as "450", yield null.
 */
private fun parseFontWeight(value:String?): FontWeight? {
    return when(value) {
        "Medium" -> FontWeight.Medium
        "Normal" -> FontWeight.Normal
        "ExtraLight" -> FontWeight.ExtraLight
        "100",
        "W100" -> FontWeight.W100
        "200",
        "W200" -> FontWeight.W200
        "300",
        "W300"-> FontWeight.W300
        "400",
        "W400" -> FontWeight.W400
        "500",
        "W500" -> FontWeight.W500
        "600",
        "W600" -> FontWeight.W600
        "700",
        "W700" -> FontWeight.W700
        "800",
        "W800" -> FontWeight.W800
        "900",
        "W900" -> FontWeight.W900
        "Bold" -> FontWeight.Bold
        "Thin" -> FontWeight.Thin
        "Black" -> FontWeight.Black
        "Light" -> FontWeight.Light
        "SemiBold" -> FontWeight.SemiBold
        "ExtraBold" -> FontWeight.ExtraBold
        else -> null
    }
}
