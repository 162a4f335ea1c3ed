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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import colors.parseColor
import fonts.FontProviderFactory
import variables.getNestedValue

// Renders a text component described by a component map: content or annotated content,
// an optional text style map and individual font, color, alignment and decoration settings.
@Composable
@Suppress("UNCHECKED_CAST")
fun Text(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {
    val isRTL = isRtl()
    val contentText = componentMap.getProperty("content", "") as String
    val maxLine = componentMap.getProperty<Int>("maxLines")
    val annotatedStringContent = componentMap.getProperty<AnnotatedString>("annotatedStringContent")
    val annotatedMap = componentMap.getProperty<Map<String, Any?>>("annotated")
    // Falls back to building the annotated text from the "annotated" map
    val resolvedAnnotatedStringContent = annotatedStringContent ?: annotatedMap?.let { annotated ->
        val text = annotated.getProperty("content", "") as String

        val items = annotated.getProperty("items", emptyList<Map<String, Any>>()) as List<Map<String, Any>>

        buildAnnotatedText(text, items, isRTL)
    }
    val textStyleMap = componentMap.getProperty<Map<String, Any?>>("textStyle")

    val fontProvider = remember { FontProviderFactory.create() }
    // Starts null, so text renders with the style's default family until the requested font has
    // loaded.
    var fontFamilyCompose by remember { mutableStateOf<FontFamily?>(null) }
    // Re-parsed only when the style map or layout direction changes.
    val parsedStyle = remember(textStyleMap, isRTL) { textStyleMap?.let { buildTextStyle(it, isRTL) } }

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

    val colorString = componentMap.getProperty<String>("color")
    val fontSize = componentMap.getProperty<Float>("fontSize")
    val fontWeight = componentMap.getProperty<String>("fontWeight")
    val fontStyle = componentMap.getProperty<String>("fontStyle")
    val textAlign = componentMap.getProperty<String>("textAlign")
    val textDecoration = componentMap.getProperty<String>("textDecoration")
    val fontFamily = componentMap.getProperty<String>("fontFamily")

    val finalColor = colorString?.let { parseColor(it, isRTL) }
    val finalFontSize = fontSize?.sp
    val weight = parseFontWeight(fontWeight)
    // The top-level fontFamily wins over the style's; either is only a name handed to the font
    // provider.
    val font = fontFamily ?: parsedStyle?.fontFamily

    // Keyed only on the font name, so a weight change alone does not reload the family.
    LaunchedEffect(font) {
        if (font != null) {
            fontFamilyCompose = fontProvider.loadFontFamily(
                font,
                listOf(weight ?: parsedStyle?.fontWeight ?: FontWeight.Normal)
            )
        }
    }

    val finalFontStyle = parseFontStyle(fontStyle)
    val finalTextAlign = toTextAlign(textAlign) ?: TextAlign.Unspecified
    val finalTextDecoration = toTextDecoration(textDecoration)

    val mergedStyle = baseStyle.copy(
        fontWeight = weight,
        fontStyle = finalFontStyle,
        fontFamily = fontFamilyCompose,
        textDecoration = finalTextDecoration,
        textAlign = finalTextAlign
    )
    // Size and color replace the base style only when given, unlike the fields copied just above.
    var finalStyle = if (finalFontSize != null) mergedStyle.copy(fontSize = finalFontSize) else mergedStyle
    if (finalColor != null) {
        finalStyle = finalStyle.copy(color = finalColor)
    }

    // Annotated content takes precedence over the plain "content" string. Without "maxLines" the
    // text is not limited, because Int.MAX_VALUE is used.
    if (resolvedAnnotatedStringContent != null) {
        Text(
            text = resolvedAnnotatedStringContent,
            modifier = modifier.applyModifiers(componentMap),
            style = finalStyle,
            textAlign = finalStyle.textAlign,
            color = finalStyle.color,
            maxLines = maxLine ?: Int.MAX_VALUE,
            overflow = TextOverflowParser.fromMap(componentMap),
            fontFamily = finalStyle.fontFamily
        )
    } else {
        Text(
            text = contentText,
            modifier = modifier.applyModifiers(componentMap),
            style = finalStyle,
            textAlign = finalStyle.textAlign,
            color = finalStyle.color,
            maxLines = maxLine ?: Int.MAX_VALUE,
            overflow = TextOverflowParser.fromMap(componentMap),
            fontFamily = finalStyle.fontFamily
        )
    }
}

// Reads a property of a component map. Values written as "{path}" are looked up in the
// component's variables; numbers are converted to the requested numeric type.
@Suppress("UNCHECKED_CAST")
private inline fun <reified T : Any> Map<String, Any?>.getProperty(key: String, default: T? = null): T? {
    // A missing key gives the default here; a key present with a null value stays null until the
    // fallback after conversion.
    val raw = runCatching { this[key] }
        .onFailure { println("Error: ${it.message} - $key") }
        .getOrNull() ?: if (containsKey(key)) null else default
    val source = if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        val path = raw.substring(1, raw.lastIndex)
        // Paths containing "#" are resolved as expressions over the variables; other paths are
        // plain nested lookups.
        if (path.contains("#")) {
            resolveExpression(this["variables"] as Map<String, Any?>, path)
        } else {
            getNestedValue(this["variables"] as? Map<String, Any?> ?: emptyMap(), path)
        }
    } else {
        raw
    }
    // Numbers are converted rather than cast, since parsed maps may hold another numeric type:
    // 16.0 read as Float gives 16f, and 2.7 read as Int truncates to 2.
    val value = when (T::class) {
        Float::class -> if (source is Number) source.toFloat() as T else source as? T
        Double::class -> if (source is Number) source.toDouble() as T else source as? T
        Int::class -> if (source is Number) source.toInt() as T else source as? T
        Long::class -> if (source is Number) source.toLong() as T else source as? T
        else -> source as? T
    } ?: default
    // Keys starting with "gradient" are flagged so processValue can treat them differently.
    return value?.let { processValue(it, this, key.startsWith("gradient")) } as T?
}
