package com.evritec.composeremote.component

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import lookup.MapLookup

// Builds annotated text from a template whose "@n{label}" placeholders refer to the n-th (1-based)
// entry of items; an entry with "url" becomes a link, one with "text" gets its span style.
private fun buildAnnotatedText(text: String, items: List<Map<String, Any?>>, flag: Boolean): AnnotatedString {
    // Labels cannot contain '}', so placeholders never nest.
    val pattern = Regex("@(\\d+)\\{([^}]+)\\}")
    val matches = pattern.findAll(text).toList()

    return buildAnnotatedString {
        var cursorPos = 0
        for (match in matches) {
            append(text.substring(cursorPos, match.range.first))
            // Digits that are zero, unparsable or overflow Int become -1, so the label is appended
            // as plain text; "@2{here}" selects items[1].
            val index = match.groupValues[1].toIntOrNull()?.takeIf { it >= 1 }?.minus(1) ?: -1
            val content = match.groupValues[2]

            if (index >= 0 && index < items.size) {
                val item = items[index]
                val urlItem = item.readValue<Map<String, Any?>>("url")
                val textItem = item.readValue<Map<String, Any?>>("text")

                if (urlItem != null) {
                    val url = urlItem.readValue<String>("value")
                    val spanStyle = buildTextStyle(urlItem.readValue<Map<String, Any?>>("style"), flag)
                    // A url entry without "value" still becomes a link, with an empty target.
                    withLink(LinkAnnotation.Url(url ?: "", TextLinkStyles(spanStyle ?: SpanStyle()))) {
                        append(content)
                    }
                } else if (textItem != null) {
                    val spanStyle = buildTextStyle(textItem.readValue<Map<String, Any?>>("style"), flag)
                    if (spanStyle != null) {
                        withStyle(spanStyle) { append(content) }
                    } else {
                        append(content)
                    }
                }
            } else {
                append(content)
            }
            // range.last is inclusive, so this points just past the closing brace.
            cursorPos = match.range.last + 1
        }
        if (cursorPos < text.length) {
            append(text.substring(cursorPos))
        }
    }
}

// Reads [key]; a "{name}" value is resolved against the map's "variables", numbers are converted
// to the requested type, and the result is passed through the variable binding.
@Suppress("UNCHECKED_CAST")
private inline fun <reified T> Map<String, Any?>.readValue(key: String): T? {
    val raw = runCatching { this[key] }
        .onFailure { println("Error: ${it.message} - $key") }
        .getOrNull()

    val source: Any? = if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        // "{title}" yields the variable key "title".
        val variableKey = raw.substring(1, raw.lastIndex)
        if (variableKey.contains("#")) {
            // Keys containing '#' go through resolveVariable; other keys use MapLookup, with an
            // empty map when "variables" is absent.
            resolveVariable(this["variables"] as Map<String, Any?>, variableKey)
        } else {
            MapLookup.find((this["variables"] as? Map<String, Any?>) ?: emptyMap(), variableKey)
        }
    } else {
        raw
    }

    // Any Number is converted to the requested numeric type, so 3.7 read as Int becomes 3.
    val converted: T? = when (T::class) {
        Float::class -> if (source is Number) source.toFloat() as T else source as? T
        Double::class -> if (source is Number) source.toDouble() as T else source as? T
        Int::class -> if (source is Number) source.toInt() as T else source as? T
        Long::class -> if (source is Number) source.toLong() as T else source as? T
        else -> source as? T
    }

    // Keys starting with "gradient" are bound with the gradient flag set.
    return converted?.let { bindVariables(it, this, key.startsWith("gradient")) } as T?
}

/**
 * Names match case-sensitively; anything else, including null, gives null.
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
 * Matching is case-sensitive; unknown names and null give null.
 */
private fun String?.toTextDecoration() : TextDecoration? {
    return when (this) {
        "Underline" -> TextDecoration.Underline
        "LineThrough" -> TextDecoration.LineThrough
        "None" -> TextDecoration.None
        else -> null
    }
}
