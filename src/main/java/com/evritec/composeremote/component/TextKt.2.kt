package com.evritec.composeremote.component

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import color.ColorParser
import lookup.MapLookup

// Builds a text style from a map of properties, resolving {reference} values through the variables.
object TextKt {

    /**
     * Builds a [SpanStyle] from a property map. Every property accepts either a literal
     * or `"{key}"`, which is resolved against the map's `variables`. A missing color
     * falls back to `Color.Unspecified` and a missing size to `TextUnit.Unspecified`.
     * Returns `null` when there is no map.
     */
    private fun toTextStyle(map: Map<String, Any?>?, strict: Boolean): SpanStyle? {
        if (map == null) {
            return null
        }

        // If reading the key throws, the message is printed and the color is treated as absent, so
        // style building continues.
        val color = runCatching { map["color"] }.getOrElse { e -> println("Error: ${e.message} - color"); null }

        val colorText = when {
            color is String && color.startsWith("{") && color.endsWith("}") -> {
                // Strips the braces, so "{primary}" looks up the key "primary" and "{}" looks up
                // an empty key. Keys containing "#" go through ValueResolver.resolveVariable. All
                // other keys go through MapLookup, which falls back to an empty map when there are
                // no variables.
                val key = color.substring(1, color.lastIndex)
                (if (key.contains("#")) ValueResolver.resolveVariable(map["variables"] as Map<String, Any?>, key)
                else MapLookup.findValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)) as? String
            }
            // A plain color string is used as is. A resolved reference must be a String; any other
            // type becomes null, and the color falls back to Color.Unspecified.
            color is String -> color
            else -> null
        }?.let { colorStr -> ValueResolver.resolveValue(colorStr, map, "color".startsWith("gradient")) }

        val fontSize = runCatching { map["fontSize"] }.getOrElse { e -> println("Error: ${e.message} - fontSize"); null }

        // Unlike the other properties, a plain string size without braces is not accepted and
        // yields null.
        val fontSizeText = when {
            fontSize is String && fontSize.startsWith("{") && fontSize.endsWith("}") -> {
                // A resolved font size must be a Number. For example, "{size}" with size = 16
                // becomes 16f, which becomes 16.sp. A non-numeric result yields null and so
                // TextUnit.Unspecified.
                val key = fontSize.substring(1, fontSize.lastIndex)
                ((if (key.contains("#")) ValueResolver.resolveVariable(map["variables"] as Map<String, Any?>, key)
                else MapLookup.findValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)) as? Number)?.toFloat()
            }
            else -> (fontSize as? Number)?.toFloat()
        }?.let { fontSize -> ValueResolver.resolveValue(fontSize, map, "fontSize".startsWith("gradient")) }

        val fontWeight = runCatching { map["fontWeight"] }.getOrElse { e -> println("Error: ${e.message} - fontWeight"); null }

        val fontWeightText = when {
            fontWeight is String && fontWeight.startsWith("{") && fontWeight.endsWith("}") -> {
                val key = fontWeight.substring(1, fontWeight.lastIndex)
                (if (key.contains("#")) ValueResolver.resolveVariable(map["variables"] as Map<String, Any?>, key)
                else MapLookup.findValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)) as? String
            }
            fontWeight is String -> fontWeight
            else -> null
        }?.let { fontWeightStr -> ValueResolver.resolveValue(fontWeightStr, map, "fontWeight".startsWith("gradient")) }

        val fontStyle = runCatching { map["fontStyle"] }.getOrElse { e -> println("Error: ${e.message} - fontStyle"); null }

        val fontStyleText = when {
            fontStyle is String && fontStyle.startsWith("{") && fontStyle.endsWith("}") -> {
                val key = fontStyle.substring(1, fontStyle.lastIndex)
                (if (key.contains("#")) ValueResolver.resolveVariable(map["variables"] as Map<String, Any?>, key)
                else MapLookup.findValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)) as? String
            }
            fontStyle is String -> fontStyle
            else -> null
        }?.let { fontStyleStr -> ValueResolver.resolveValue(fontStyleStr, map, "fontStyle".startsWith("gradient")) }

        val textDecoration = runCatching { map["textDecoration"] }.getOrElse { e -> println("Error: ${e.message} - textDecoration"); null }

        val textDecorationText = when {
            textDecoration is String && textDecoration.startsWith("{") && textDecoration.endsWith("}") -> {
                val key = textDecoration.substring(1, textDecoration.lastIndex)
                (if (key.contains("#")) ValueResolver.resolveVariable(map["variables"] as Map<String, Any?>, key)
                else MapLookup.findValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)) as? String
            }
            textDecoration is String -> textDecoration
            else -> null
        }?.let { textDecorationStr -> ValueResolver.resolveValue(textDecorationStr, map, "textDecoration".startsWith("gradient")) }

        // The strict flag is passed through unchanged to ColorParser.parseColor.
        val textColor = if (colorText != null) ColorParser.parseColor(colorText, strict) else Color.Unspecified
        val fontSizeValue = if (fontSizeText != null) fontSizeText.sp else TextUnit.Unspecified
        // A null text, meaning the property is absent or failed to resolve, is still passed to the
        // parser.
        val fontWeightValue = parseFontWeight(fontWeightText)
        val fontStyleValue = parseFontStyle(fontStyleText)
        val textDecorationValue = toTextDecoration(textDecorationText)

        return SpanStyle(
            color = textColor,
            fontSize = fontSizeValue,
            fontWeight = fontWeightValue,
            fontStyle = fontStyleValue,
            textDecoration = textDecorationValue
        )
    }
}
