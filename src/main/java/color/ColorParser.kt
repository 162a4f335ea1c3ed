/*
 * Turns a colour string into a Compose Color for the current theme; the hex parsing itself is left
 * to parseHexColor.
 */
package color

import androidx.compose.ui.graphics.Color
import com.evritec.composeremote.component.parseHexColor

object ColorParser {
    /**
     * Parses "#RRGGBB" (or #RGB, #ARGB, #AARRGGBB). A colour written "light|dark" gives its second
     * part in dark theme. A string that is no colour gives Color.Unspecified.
     */
    fun parse(value: String, isDark: Boolean): Color {
        val variants = value.split('|')
        // Without a '|' both themes get the same colour.
        val chosen = if (isDark) variants.last() else variants.first()
        return parseHexColor(chosen.trim()) ?: Color.Unspecified
    }
}
