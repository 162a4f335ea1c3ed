package com.evritec.composeremote.component

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The Int is used directly as a dp count, not looked up as a resource, so 8 gives 8.dp.
 */
private fun paddingAll(modifier: Modifier, dimenRes: Int): Modifier {
    val dp = dimenRes.dp
    return modifier.padding(dp)
}
private fun paddingHorizontal(modifier: Modifier, dimenRes: Int): Modifier {
    val dp = dimenRes.dp
    return modifier.padding(horizontal = dp)
}
private fun paddingVertical(modifier: Modifier, dimenRes: Int): Modifier {
    val dp = dimenRes.dp
    return modifier.padding(vertical = dp)
}

private fun paddingStart(modifier: Modifier, dimenRes: Int): Modifier {
    val dp = dimenRes.dp
    return modifier.padding(start = dp)
}

private fun paddingTop(modifier: Modifier, dimenRes: Int): Modifier {
    val dp = dimenRes.dp
    return modifier.padding(top = dp)
}

private fun paddingEnd(modifier: Modifier, dimenRes: Int): Modifier {
    val dp = dimenRes.dp
    return modifier.padding(end = dp)
}

private fun paddingBottom(modifier: Modifier, dimenRes: Int): Modifier {
    val dp = dimenRes.dp
    return modifier.padding(bottom = dp)
}

fun parseHexColor(colorStr: String): Color? {
    return try {
        var colorStrResult = colorStr
        // Only one leading '#' is removed; a bare "#" leaves an empty string and returns null.
        if (colorStrResult.startsWith("#")) {
            colorStrResult = colorStrResult.substring(1)
        }
        // Short forms double each digit; values are read as ARGB, with opaque alpha added when missing
        when (colorStrResult.length) {
            3 -> {
                val r = colorStrResult[0].toString().repeat(2)
                val g = colorStrResult[1].toString().repeat(2)
                val b = colorStrResult[2].toString().repeat(2)
                // For example "f0c" becomes "FFff00cc", an opaque colour.
                Color("FF$r$g$b".toLong(16))
            }
            4 -> {
                val a = colorStrResult[0].toString().repeat(2)
                val r = colorStrResult[1].toString().repeat(2)
                val g = colorStrResult[2].toString().repeat(2)
                val b = colorStrResult[3].toString().repeat(2)
                Color("$a$r$g$b".toLong(16))
            }
            // Six digits get full alpha OR'd in, so "336699" becomes 0xFF336699.
            6 -> Color(colorStrResult.toLong(16) or 0xFF000000L)
            8 -> Color(colorStrResult.toLong(16))
            else -> null
        }
    } catch (_: Exception) {
        null
    }
}
