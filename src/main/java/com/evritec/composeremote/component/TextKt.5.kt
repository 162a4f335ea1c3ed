package com.evritec.composeremote.component

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.sp
import color.ColorParser

// Reads each text style entry from the map (resolving {variable} references),
// parses the results and returns the text style parameters.
private fun buildTextStyle(map: Map<String, Any?>, isDark: Boolean): TextStyleParams {
    val color = MapLookup.getValueIn<String>(map, "color")
    val fontSize = MapLookup.getValueIn<Float>(map, "fontSize")
    val fontWeight = MapLookup.getValueIn<String>(map, "fontWeight")
    val fontStyle = MapLookup.getValueIn<String>(map, "fontStyle")
    val fontSynthesis = MapLookup.getValueIn<String>(map, "fontSynthesis")
    val letterSpacing = MapLookup.getValueIn<Float>(map, "letterSpacing")
    val baselineShift = MapLookup.getValueIn<Float>(map, "baselineShift")
    val background = MapLookup.getValueIn<String>(map, "background")
    val textDecoration = MapLookup.getValueIn<String>(map, "textDecoration")
    val shadow = MapLookup.getValueIn<Map<String, Any?>>(map, "shadow")
    val textAlign = MapLookup.getValueIn<String>(map, "textAlign")
    val textDirection = MapLookup.getValueIn<String>(map, "textDirection")
    val lineHeight = MapLookup.getValueIn<Float>(map, "lineHeight")
    val fontFamily = MapLookup.getValueIn<String>(map, "fontFamily")

    // Colors are parsed with isDark, so one entry can resolve differently per theme.
    val parsedColor = color?.let { ColorParser.parse(it, isDark) }
    val parsedFontSize = fontSize?.sp
    val parsedFontWeight = parseFontWeight(fontWeight)
    val parsedFontStyle = parseFontStyle(fontStyle)
    // Names match exactly and are case-sensitive. Any other value leaves synthesis null.
    val parsedFontSynthesis = when (fontSynthesis) {
        "Weight" -> FontSynthesis.Weight
        "All" -> FontSynthesis.All
        "None" -> FontSynthesis.None
        "Style" -> FontSynthesis.Style
        else -> null
    }
    val parsedLetterSpacing = letterSpacing?.sp
    val parsedBaselineShift = baselineShift?.let { BaselineShift(it) }
    val parsedBackground = background?.let { ColorParser.parse(it, isDark) }
    val parsedTextDecoration = toTextDecoration(textDecoration)
    val parsedShadow = shadow?.let { shadowMap ->
        val shadowColor = shadowMap["color"]?.toString()
        // Read straight from the shadow map, not through MapLookup. Numbers and numeric strings
        // both parse via toString; missing or unparsable values become 0.
        val offsetX = shadowMap["offsetX"]?.toString()?.toFloatOrNull() ?: 0.0f
        val offsetY = shadowMap["offsetY"]?.toString()?.toFloatOrNull() ?: 0.0f
        val blurRadius = shadowMap["blurRadius"]?.toString()?.toFloatOrNull() ?: 0.0f
        // A shadow needs a color: without one the whole shadow is null, even if offsets or blur
        // are given.
        shadowColor?.let {
            Shadow(ColorParser.parse(it, isDark), Offset(offsetX, offsetY), blurRadius)
        }
    }
    val parsedTextAlign = toTextAlign(textAlign)
    // Only "Ltr" and "Rtl" are recognised; anything else yields null.
    val parsedTextDirection = when (textDirection) {
        "Ltr" -> TextDirection.Ltr
        "Rtl" -> TextDirection.Rtl
        else -> null
    }
    val parsedLineHeight = lineHeight?.sp

    // Arguments are positional, so their order must match the TextStyleParams constructor.
    // fontFamily is passed through as the raw string.
    return TextStyleParams(
        parsedColor,
        parsedFontSize,
        parsedFontWeight,
        parsedFontStyle,
        parsedFontSynthesis,
        parsedLetterSpacing,
        parsedBaselineShift,
        parsedBackground,
        parsedTextDecoration,
        parsedShadow,
        parsedTextAlign,
        parsedTextDirection,
        parsedLineHeight,
        fontFamily
    )
}
