package com.evritec.composeremote.component

import androidx.compose.ui.text.style.TextOverflow

/**
 * Membaca nilai [TextOverflow] dari nama string-nya (hasil `toString()`).
 */
object OverflowParser {
    private fun TextOverflow.nameOf(): String = this.toString()

    /**
     * Keys are each value's toString(), so input must match that text exactly.
     */
    private val overflowValues: Map<String, TextOverflow> = mapOf(
        TextOverflow.Clip.nameOf() to TextOverflow.Clip,
        TextOverflow.Ellipsis.nameOf() to TextOverflow.Ellipsis,
        TextOverflow.Visible.nameOf() to TextOverflow.Visible,
    )

    /**
     * Konversi nilai string ke [TextOverflow].
     *
     * @param value nilai overflow dalam bentuk string.
     * @param default nilai default jika null atau tidak dikenal.
     * @return [TextOverflow] yang sesuai.
     */
    private fun parseOverflow(value: String?, default: TextOverflow = TextOverflow.Clip): TextOverflow {
        if (value == null) return default
        val overflow = overflowValues[value] ?: return default
        return overflow
    }

    /**
     * A missing or null "overflow" becomes the text "null", which matches no key. That case and
     * unknown names both give Clip.
     */
    fun Map<String, Any?>.overflow(): TextOverflow =
        parseOverflow("${this["overflow"]}")
}
