/*
 * Turns a component map into a Material 3 Text: top-level properties and an optional "textStyle"
 * map are read through getProperty, which resolves "{path}" references against the map's
 * "variables" and converts numbers to the requested type. buildTextStyle parses the style map into
 * TextStyleParams, which are layered over LocalTextStyle; top-level settings then override that
 * result one field at a time. A named font family is loaded asynchronously into composition state,
 * so the text is first drawn without it. Annotated content is either given ready-made or built by
 * buildAnnotatedText, which expands "@n{label}" placeholders into links or styled spans.
 */
package com.evritec.composeremote.component

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import color.ColorParser
import lookup.MapLookup

// Renders a text component described by a component map: content or annotated content,
// an optional text style map and individual font, color, alignment and decoration settings.
@Composable
@Suppress("UNCHECKED_CAST")
fun Text(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {
    // The theme flag feeds every ColorParser.parse call and keys the remembered style, so a theme
    // switch re-parses colors.
    val isDark = isDarkTheme()
    // A missing, null or non-string "content" yields the default, so the plain branch always has a
    // String to show.
    val contentText = componentMap.getProperty("content", "") as String
    // Any Number is converted to Int here; when nothing is given, the Text calls below use
    // Int.MAX_VALUE.
    val maxLine = componentMap.getProperty<Int>("maxLines")
    // A ready-made AnnotatedString takes priority, and the "annotated" map is read only when this
    // is null.
    val annotatedStringContent = componentMap.getProperty<AnnotatedString>("annotatedStringContent")
    val annotatedMap = componentMap.getProperty<Map<String, Any?>>("annotated")
    // Falls back to building the annotated text from the "annotated" map
    val resolvedAnnotatedStringContent = annotatedStringContent ?: annotatedMap?.let { annotated ->
        val text = annotated.getProperty("content", "") as String

        // A missing list gives no placeholders, so the template text is shown with every
        // "@n{label}" replaced by its bare label.
        val items = annotated.getProperty("items", emptyList<Map<String, Any>>()) as List<Map<String, Any>>

        buildAnnotatedText(text, items, isDark)
    }
    val textStyleMap = componentMap.getProperty<Map<String, Any?>>("textStyle")

    // Created once per composition instance and reused across recompositions and font loads.
    val fontProvider = remember { FontProviderFactory.create() }
    // Stays null until the LaunchedEffect below finishes, so earlier frames use the base style's
    // family.
    var fontFamilyCompose by remember { mutableStateOf<FontFamily?>(null) }
    // Re-parsed only when the style map or the theme changes.
    val parsedStyle = remember(textStyleMap, isDark) { textStyleMap?.let { buildTextStyle(it, isDark) } }

    // Every listed field is replaced, so an entry missing from the style map clears the inherited
    // LocalTextStyle value to null or Unspecified. fontFamily is not listed, so the inherited
    // family is kept.
    val baseStyle = if (parsedStyle != null) {
        LocalTextStyle.current.copy(
            color = parsedStyle.color ?: Color.Unspecified,
            fontSize = parsedStyle.fontSize ?: TextUnit.Unspecified,
            fontWeight = parsedStyle.fontWeight,
            fontStyle = parsedStyle.fontStyle,
            fontSynthesis = parsedStyle.fontSynthesis,
            letterSpacing = parsedStyle.letterSpacing ?: TextUnit.Unspecified,
            baselineShift = parsedStyle.baselineShift,
            background = parsedStyle.background ?: Color.Unspecified,
            textDecoration = parsedStyle.textDecoration,
            shadow = parsedStyle.shadow,
            textAlign = parsedStyle.textAlign ?: TextAlign.Unspecified,
            textDirection = parsedStyle.textDirection ?: TextDirection.Unspecified,
            lineHeight = parsedStyle.lineHeight ?: TextUnit.Unspecified
        )
    } else {
        LocalTextStyle.current
    }

    // Top-level settings are read separately from the "textStyle" map and take precedence over it
    // below.
    val colorString = componentMap.getProperty<String>("color")
    val fontSize = componentMap.getProperty<Float>("fontSize")
    val fontWeight = componentMap.getProperty<String>("fontWeight")
    val fontStyle = componentMap.getProperty<String>("fontStyle")
    val textAlign = componentMap.getProperty<String>("textAlign")
    val textDecoration = componentMap.getProperty<String>("textDecoration")
    val fontFamily = componentMap.getProperty<String>("fontFamily")

    val finalColor = colorString?.let { ColorParser.parse(it, isDark) }
    val finalFontSize = fontSize?.sp
    val weight = parseFontWeight(fontWeight)
    // A top-level "fontFamily" wins over the style map's; a null here means no font is loaded.
    val font = fontFamily ?: parsedStyle?.fontFamily

    // Keyed by the font name only. The request asks for one weight: the top-level weight, else the
    // style map's, else Normal.
    LaunchedEffect(font) {
        if (font != null) {
            fontFamilyCompose = fontProvider.loadFontFamily(
                font,
                listOf(weight ?: parsedStyle?.fontWeight ?: FontWeight.Normal)
            )
        }
    }

    val finalFontStyle = parseFontStyle(fontStyle)
    // An unknown or missing top-level alignment keeps the alignment already in the base style.
    val finalTextAlign = textAlign.toTextAlign() ?: baseStyle.textAlign
    val finalTextDecoration = textDecoration.toTextDecoration()

    // A top-level setting replaces the text style's only when it is given.
    val mergedStyle = baseStyle.copy(
        fontWeight = weight ?: baseStyle.fontWeight,
        fontStyle = finalFontStyle ?: baseStyle.fontStyle,
        fontFamily = fontFamilyCompose ?: baseStyle.fontFamily,
        textDecoration = finalTextDecoration ?: baseStyle.textDecoration,
        textAlign = finalTextAlign
    )
    // Size and color likewise.
    var finalStyle = if (finalFontSize != null) mergedStyle.copy(fontSize = finalFontSize) else mergedStyle
    // A top-level color that is given replaces the style color after the other overrides have been
    // applied.
    if (finalColor != null) {
        finalStyle = finalStyle.copy(color = finalColor)
    }

    // Both branches pass the same style, limits and overflow. They differ only in whether the text
    // is annotated, so links and spans exist only in this branch.
    if (resolvedAnnotatedStringContent != null) {
        Text(
            text = resolvedAnnotatedStringContent,
            modifier = modifier.map(componentMap),
            style = finalStyle,
            textAlign = finalStyle.textAlign,
            color = finalStyle.color,
            maxLines = maxLine ?: Int.MAX_VALUE,
            overflow = with(OverflowParser) { componentMap.overflow() },
            fontFamily = finalStyle.fontFamily
        )
    } else {
        Text(
            text = contentText,
            modifier = modifier.map(componentMap),
            style = finalStyle,
            textAlign = finalStyle.textAlign,
            color = finalStyle.color,
            maxLines = maxLine ?: Int.MAX_VALUE,
            overflow = with(OverflowParser) { componentMap.overflow() },
            fontFamily = finalStyle.fontFamily
        )
    }
}

// Reads a property of a component map. Values written as "{path}" are looked up in the
// component's variables; numbers are converted to the requested numeric type.
@Suppress("UNCHECKED_CAST")
private inline fun <reified T : Any> Map<String, Any?>.getProperty(key: String, default: T? = null): T? {
    // A failing read is printed and treated as absent; if that leaves null, a missing key falls
    // back to default.
    val raw = runCatching { this[key] }
        .onFailure { println("Error: ${it.message} - $key") }
        .getOrNull() ?: if (containsKey(key)) null else default
    // Only a value wrapped in braces counts as a reference. For example, "{theme.size}" looks up
    // "theme.size" in "variables".
    val source = if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        val path = raw.substring(1, raw.lastIndex)
        // A path containing "#" goes through ValueResolver.resolveVariable; any other path goes
        // through MapLookup.findValue. Both search the same "variables" map, or an empty map when
        // it is absent or not a map.
        if (path.contains("#")) {
            ValueResolver.resolveVariable(this["variables"] as? Map<String, Any?> ?: emptyMap(), path)
        } else {
            MapLookup.findValue(this["variables"] as? Map<String, Any?> ?: emptyMap(), path)
        }
    } else {
        raw
    }
    // Any Number becomes the requested numeric type. For example, getProperty<Float>("fontSize")
    // with 16 stored as an Int returns 16f. A value of the wrong type, or a null, ends as default.
    val value = when (T::class) {
        Float::class -> if (source is Number) source.toFloat() as T else source as? T
        Double::class -> if (source is Number) source.toDouble() as T else source as? T
        Int::class -> if (source is Number) source.toInt() as T else source as? T
        Long::class -> if (source is Number) source.toLong() as T else source as? T
        else -> source as? T
    } ?: default
    // The final value is passed to ValueResolver.resolveValue with this map and a flag that is
    // true only for keys starting with "gradient".
    return value?.let { ValueResolver.resolveValue(it, this, key.startsWith("gradient")) } as T?
}

// Builds a text style from a map of properties, resolving {reference} values through the variables.
/**
 * Builds a [SpanStyle] from a property map. Every property accepts either a literal
 * or `"{key}"`, which is resolved against the map's `variables`. A missing color
 * falls back to `Color.Unspecified` and a missing size to `TextUnit.Unspecified`.
 * Returns `null` when there is no map.
 */
private fun toSpanStyle(map: Map<String, Any?>?, isDark: Boolean): SpanStyle? {
    if (map == null) {
        return null
    }

    // Each of the five properties below follows the same pattern: a failing read is printed and
    // treated as null, and a "{key}" value is resolved against "variables".
    val color = runCatching { map["color"] }.getOrElse { e -> println("Error: ${e.message} - color"); null }

    val colorText = when {
        color is String && color.startsWith("{") && color.endsWith("}") -> {
            val key = color.substring(1, color.lastIndex)
            (if (key.contains("#")) ValueResolver.resolveVariable(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)
            else MapLookup.findValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)) as? String
        }
        // A literal color must be a String; a value of any other type gives Color.Unspecified.
        color is String -> color
        else -> null
    }?.let { colorStr -> ValueResolver.resolveValue(colorStr, map, "color".startsWith("gradient")) }

    val fontSize = runCatching { map["fontSize"] }.getOrElse { e -> println("Error: ${e.message} - fontSize"); null }

    // Only Numbers are accepted here, either literal or resolved, so a numeric string such as "14"
    // leaves the size Unspecified.
    val fontSizeText = when {
        fontSize is String && fontSize.startsWith("{") && fontSize.endsWith("}") -> {
            val key = fontSize.substring(1, fontSize.lastIndex)
            ((if (key.contains("#")) ValueResolver.resolveVariable(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)
            else MapLookup.findValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)) as? Number)?.toFloat()
        }
        else -> (fontSize as? Number)?.toFloat()
    }?.let { fontSize -> ValueResolver.resolveValue(fontSize, map, "fontSize".startsWith("gradient")) }

    val fontWeight = runCatching { map["fontWeight"] }.getOrElse { e -> println("Error: ${e.message} - fontWeight"); null }

    val fontWeightText = when {
        fontWeight is String && fontWeight.startsWith("{") && fontWeight.endsWith("}") -> {
            val key = fontWeight.substring(1, fontWeight.lastIndex)
            (if (key.contains("#")) ValueResolver.resolveVariable(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)
            else MapLookup.findValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)) as? String
        }
        // Weight, style and decoration strings go through the same name tables as the top-level
        // settings; an unknown name ends as null.
        fontWeight is String -> fontWeight
        else -> null
    }?.let { fontWeightStr -> ValueResolver.resolveValue(fontWeightStr, map, "fontWeight".startsWith("gradient")) }

    val fontStyle = runCatching { map["fontStyle"] }.getOrElse { e -> println("Error: ${e.message} - fontStyle"); null }

    val fontStyleText = when {
        fontStyle is String && fontStyle.startsWith("{") && fontStyle.endsWith("}") -> {
            val key = fontStyle.substring(1, fontStyle.lastIndex)
            (if (key.contains("#")) ValueResolver.resolveVariable(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)
            else MapLookup.findValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)) as? String
        }
        fontStyle is String -> fontStyle
        else -> null
    }?.let { fontStyleStr -> ValueResolver.resolveValue(fontStyleStr, map, "fontStyle".startsWith("gradient")) }

    val textDecoration = runCatching { map["textDecoration"] }.getOrElse { e -> println("Error: ${e.message} - textDecoration"); null }

    val textDecorationText = when {
        textDecoration is String && textDecoration.startsWith("{") && textDecoration.endsWith("}") -> {
            val key = textDecoration.substring(1, textDecoration.lastIndex)
            (if (key.contains("#")) ValueResolver.resolveVariable(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)
            else MapLookup.findValue(map["variables"] as? Map<String, Any?> ?: emptyMap(), key)) as? String
        }
        textDecoration is String -> textDecoration
        else -> null
    }?.let { textDecorationStr -> ValueResolver.resolveValue(textDecorationStr, map, "textDecoration".startsWith("gradient")) }

    // The dark-theme flag is passed through unchanged to ColorParser.parse.
    val textColor = if (colorText != null) ColorParser.parse(colorText, isDark) else Color.Unspecified
    val fontSizeValue = if (fontSizeText != null) fontSizeText.sp else TextUnit.Unspecified
    val fontWeightValue = parseFontWeight(fontWeightText)
    val fontStyleValue = parseFontStyle(fontStyleText)
    val textDecorationValue = textDecorationText.toTextDecoration()

    // Only color, size, weight, style and decoration are carried; the other TextStyle attributes
    // are not read for spans.
    return SpanStyle(
        color = textColor,
        fontSize = fontSizeValue,
        fontWeight = fontWeightValue,
        fontStyle = fontStyleValue,
        textDecoration = textDecorationValue
    )
}

/**
 * Matching is exact and case-sensitive; any other value, including null, gives null so callers
 * keep the inherited style.
 */
private fun parseFontStyle(value: String?): FontStyle? {
    return when(value) {
        "Italic" -> FontStyle.Italic
        "Normal" -> FontStyle.Normal
        else -> null
    }
}

/**
 * Accepts named weights, plain numbers "100" to "900" in steps of 100, and "W"-prefixed forms. For
 * example, "700" and "W700" both give W700. Other strings, such as "750" or "bold", give null.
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

// Builds annotated text from a template whose "@n{label}" placeholders refer to the n-th (1-based)
// entry of items; an entry with "url" becomes a link, one with "text" gets its span style.
private fun buildAnnotatedText(text: String, items: List<Map<String, Any?>>, isDark: Boolean): AnnotatedString {
    // Group 1 is the item number and group 2 the label. The label must be non-empty and cannot
    // contain "}", otherwise the placeholder stays as literal text.
    val pattern = Regex("@(\\d+)\\{([^}]+)\\}")
    val matches = pattern.findAll(text).toList()

    return buildAnnotatedString {
        var cursorPos = 0
        for (match in matches) {
            // Copies the literal text between the previous placeholder and this one. For "Read
            // @1{terms} now", the match spans 5..13, so "Read " is appended first.
            append(text.substring(cursorPos, match.range.first))
            // Numbers are 1-based: "1" gives 0, while "0" or a number too large for Int gives -1,
            // which falls through to the bare label.
            val index = match.groupValues[1].toIntOrNull()?.takeIf { it >= 1 }?.minus(1) ?: -1
            val content = match.groupValues[2]

            if (index >= 0 && index < items.size) {
                val item = items[index]
                val urlItem = item.readValue<Map<String, Any?>>("url")
                val textItem = item.readValue<Map<String, Any?>>("text")

                // When an item has both "url" and "text", the link wins.
                if (urlItem != null) {
                    val url = urlItem.readValue<String>("value")
                    val spanStyle = toSpanStyle(urlItem.readValue<Map<String, Any?>>("style"), isDark)
                    // A missing "value" still creates a link, with an empty URL; a style map that
                    // is absent yields a default SpanStyle.
                    withLink(LinkAnnotation.Url(url ?: "", TextLinkStyles(spanStyle ?: SpanStyle()))) {
                        append(content)
                    }
                } else if (textItem != null) {
                    val spanStyle = toSpanStyle(textItem.readValue<Map<String, Any?>>("style"), isDark)
                    if (spanStyle != null) {
                        withStyle(spanStyle) { append(content) }
                    } else {
                        append(content)
                    }
                } else {
                    append(content)
                }
            } else {
                append(content)
            }
            // Moves past the closing brace. In the example the cursor becomes 14, so " now" is
            // appended after the loop.
            cursorPos = match.range.last + 1
        }
        if (cursorPos < text.length) {
            append(text.substring(cursorPos))
        }
    }
}

// Reads [key]; a "{name}" value is resolved against the map's "variables", numbers are converted
// to the requested type (else [default]), and the result is passed through the variable binding.
@Suppress("UNCHECKED_CAST")
internal inline fun <reified T> Map<String, Any?>.readValue(key: String, default: T? = null): T? {
    // Works like getProperty, but T may be nullable and there is no containsKey step, so a missing
    // key goes straight to default through the elvis below.
    val raw = runCatching { this[key] }
        .onFailure { println("Error: ${it.message} - $key") }
        .getOrNull()

    val source: Any? = if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        val variableKey = raw.substring(1, raw.lastIndex)
        if (variableKey.contains("#")) {
            ValueResolver.resolveVariable(this["variables"] as? Map<String, Any?> ?: emptyMap(), variableKey)
        } else {
            MapLookup.findValue((this["variables"] as? Map<String, Any?>) ?: emptyMap(), variableKey)
        }
    } else {
        raw
    }

    // A Number is converted to the requested numeric type; a value of another type that does not
    // match T falls back to default.
    val converted: T? = when (T::class) {
        Float::class -> if (source is Number) source.toFloat() as T else source as? T
        Double::class -> if (source is Number) source.toDouble() as T else source as? T
        Int::class -> if (source is Number) source.toInt() as T else source as? T
        Long::class -> if (source is Number) source.toLong() as T else source as? T
        else -> source as? T
    } ?: default

    // As in getProperty, the gradient flag passed to resolveValue is true only when the key starts
    // with "gradient".
    return converted?.let { ValueResolver.resolveValue(it, this, key.startsWith("gradient")) } as T?
}

/**
 * Case-sensitive exact names; null or an unknown name gives null, which callers replace with an
 * inherited alignment.
 */
private fun String?.toTextAlign() : TextAlign? {
    return when(this) {
        "Start" -> TextAlign.Start
        "Center" -> TextAlign.Center
        "End" -> TextAlign.End
        "Left" -> TextAlign.Left
        "Right" -> TextAlign.Right
        "Justify" -> TextAlign.Justify
        else -> null
    }
}

/**
 * "None" gives an explicit TextDecoration.None, which clears an inherited decoration, while an
 * unknown name gives null and keeps it.
 */
private fun String?.toTextDecoration() : TextDecoration? {
    return when (this) {
        "Underline" -> TextDecoration.Underline
        "LineThrough" -> TextDecoration.LineThrough
        "None" -> TextDecoration.None
        else -> null
    }
}

// Reads each text style entry from the map (resolving {variable} references),
// parses the results and returns the text style parameters.
private fun buildTextStyle(map: Map<String, Any?>, isDark: Boolean): TextStyleParams {
    // Every entry goes through getProperty, so "{path}" references and number conversion apply.
    // The shadow's inner fields do not, because they are read directly below.
    val color = map.getProperty<String>("color")
    val fontSize = map.getProperty<Float>("fontSize")
    val fontWeight = map.getProperty<String>("fontWeight")
    val fontStyle = map.getProperty<String>("fontStyle")
    val fontSynthesis = map.getProperty<String>("fontSynthesis")
    val letterSpacing = map.getProperty<Float>("letterSpacing")
    val baselineShift = map.getProperty<Float>("baselineShift")
    val background = map.getProperty<String>("background")
    val textDecoration = map.getProperty<String>("textDecoration")
    val shadow = map.getProperty<Map<String, Any?>>("shadow")
    val textAlign = map.getProperty<String>("textAlign")
    val textDirection = map.getProperty<String>("textDirection")
    val lineHeight = map.getProperty<Float>("lineHeight")
    val fontFamily = map.getProperty<String>("fontFamily")

    val parsedColor = color?.let { ColorParser.parse(it, isDark) }
    val parsedFontSize = fontSize?.sp
    val parsedFontWeight = parseFontWeight(fontWeight)
    val parsedFontStyle = parseFontStyle(fontStyle)
    // An unknown or missing synthesis name gives null, which the caller copies as-is over the
    // inherited value.
    val parsedFontSynthesis = when (fontSynthesis) {
        "Weight" -> FontSynthesis.Weight
        "All" -> FontSynthesis.All
        "None" -> FontSynthesis.None
        "Style" -> FontSynthesis.Style
        else -> null
    }
    val parsedLetterSpacing = letterSpacing?.sp
    // The number is used as the BaselineShift multiplier without scaling, for example 0.5 gives
    // BaselineShift(0.5f).
    val parsedBaselineShift = baselineShift?.let { BaselineShift(it) }
    val parsedBackground = background?.let { ColorParser.parse(it, isDark) }
    val parsedTextDecoration = textDecoration.toTextDecoration()
    // A shadow needs a color; without one the whole shadow is null. Offsets and blur accept
    // numbers or numeric strings through toString(), and each defaults to 0f. For example, offsetX
    // 2 with no offsetY gives Offset(2f, 0f).
    val parsedShadow = shadow?.let { shadowMap ->
        val shadowColor = shadowMap["color"]?.toString()
        val offsetX = shadowMap["offsetX"]?.toString()?.toFloatOrNull() ?: 0.0f
        val offsetY = shadowMap["offsetY"]?.toString()?.toFloatOrNull() ?: 0.0f
        val blurRadius = shadowMap["blurRadius"]?.toString()?.toFloatOrNull() ?: 0.0f
        shadowColor?.let {
            Shadow(ColorParser.parse(it, isDark), Offset(offsetX, offsetY), blurRadius)
        }
    }
    val parsedTextAlign = textAlign.toTextAlign()
    // Only "Ltr" and "Rtl" are recognised; anything else leaves the direction Unspecified in the
    // caller.
    val parsedTextDirection = when (textDirection) {
        "Ltr" -> TextDirection.Ltr
        "Rtl" -> TextDirection.Rtl
        else -> null
    }
    val parsedLineHeight = lineHeight?.sp

    // The arguments are positional, so their order must match the TextStyleParams constructor. The
    // font family stays a raw name for the caller to load.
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
