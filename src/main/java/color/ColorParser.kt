package color

import androidx.compose.ui.graphics.Color
import com.evritec.composeremote.component.parseHexColor

object ColorParser {
    /**
     * Parses "#RRGGBB" (or #RGB, #ARGB, #AARRGGBB). A colour written "light|dark" gives its second
     * part in dark theme. Throws IllegalArgumentException for a string that is no colour.
     */
    fun parse(value: String, isDark: Boolean): Color {
        val variants = value.split('|')
        val chosen = if (isDark) variants.last() else variants.first()
        return parseHexColor(chosen.trim()) ?: throw IllegalArgumentException("Not a colour: $value")
    }
}
