/*
 * Renders a clickable button from a property map. Each property is read with a default, passed
 * through ValueResolver and cast to its expected type. The resulting strings are then mapped to
 * Compose colours, a shape, an arrangement and an alignment. A click only carries an action
 * string, which goes to the handler from CompositionLocals. ButtonLayout draws the frame and lays
 * out each child map through DynamicComponent in a Row, providing the content colour to them.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import color.ColorParser

@Composable
fun Button(
    componentMap: Map<String, Any?>,
    modifier: Modifier = Modifier
) {
    // onClick has no default, so a missing key leaves the button without an action. The third
    // argument is false here and for every key below, since none of the literal keys starts with
    // "gradient".
    val onClick = componentMap.readValue<String?>("onClick", null)?.let {
        ValueResolver.resolveValue(it, componentMap, "onClick".startsWith("gradient"))
    } as String?
    val enabled = componentMap.readValue("enabled", true).let {
        ValueResolver.resolveValue(it, componentMap, "enabled".startsWith("gradient"))
    } as Boolean
    val backgroundColor = componentMap.readValue<String?>("backgroundColor", null)?.let {
        ValueResolver.resolveValue(it, componentMap, "backgroundColor".startsWith("gradient"))
    } as String?
    val contentColor = componentMap.readValue<String?>("contentColor", null)?.let {
        ValueResolver.resolveValue(it, componentMap, "contentColor".startsWith("gradient"))
    } as String?
    val borderColor = componentMap.readValue<String?>("borderColor", null)?.let {
        ValueResolver.resolveValue(it, componentMap, "borderColor".startsWith("gradient"))
    } as String?
    val borderWidth = componentMap.readValue<Float?>("borderWidth", 0f).let {
        ValueResolver.resolveValue(it, componentMap, "borderWidth".startsWith("gradient"))
    } as Float
    val shape = componentMap.readValue<String?>("shape", "Rectangle").let {
        ValueResolver.resolveValue(it, componentMap, "shape".startsWith("gradient"))
    } as String
    // cornerRadius only matters when shape is "RoundedCorner". For example, 8f gives
    // RoundedCornerShape(8.dp).
    val cornerRadius = componentMap.readValue<Float?>("cornerRadius", 8f).let {
        ValueResolver.resolveValue(it, componentMap, "cornerRadius".startsWith("gradient"))
    } as Float
    val horizontalArrangement = componentMap.readValue<String?>("horizontalArrangement", "Center").let {
        ValueResolver.resolveValue(it, componentMap, "horizontalArrangement".startsWith("gradient"))
    } as String
    val verticalAlignment = componentMap.readValue<String?>("verticalAlignment", "CenterVertically").let {
        ValueResolver.resolveValue(it, componentMap, "verticalAlignment".startsWith("gradient"))
    } as String

    // The default is an empty list, so a button without children still draws its frame and takes
    // clicks but shows nothing inside.
    @Suppress("UNCHECKED_CAST")
    val children =
        componentMap.readValue<List<Map<String, Any>>?>("children", emptyList())?.let {
            ValueResolver.resolveValue(it, componentMap, "children".startsWith("gradient"))
        } as List<Map<String, Any>>

    @Suppress("UNCHECKED_CAST")
    val contentPaddingMap = componentMap.readValue<Map<String, Any>?>("contentPadding", null)?.let {
        ValueResolver.resolveValue(it, componentMap, "contentPadding".startsWith("gradient"))
    } as Map<String, Any>?

    // Padding sides are read as Float values and converted to Dp
    val contentPadding = when (contentPaddingMap) {
        // Without a contentPadding map, the button uses 16dp start and end and 12dp top and
        // bottom. Inside a map, each side's default matches those values, so {"top": 4} gives 16,
        // 4, 16, 12.
        null -> PaddingValues(horizontal = 16.dp, vertical = 12.dp)
        else ->
            PaddingValues(
                start =
                    (
                        contentPaddingMap.readValue<Float?>("start", 16f).let {
                            // Each side is resolved against the padding map itself, not against
                            // componentMap.
                            ValueResolver.resolveValue(it, contentPaddingMap, "start".startsWith("gradient"))
                        } as Float
                    ).dp,
                top =
                    (
                        contentPaddingMap.readValue<Float?>("top", 12f).let {
                            ValueResolver.resolveValue(it, contentPaddingMap, "top".startsWith("gradient"))
                        } as Float
                    ).dp,
                end =
                    (
                        contentPaddingMap.readValue<Float?>("end", 16f).let {
                            ValueResolver.resolveValue(it, contentPaddingMap, "end".startsWith("gradient"))
                        } as Float
                    ).dp,
                bottom =
                    (
                        contentPaddingMap.readValue<Float?>("bottom", 12f).let {
                            ValueResolver.resolveValue(it, contentPaddingMap, "bottom".startsWith("gradient"))
                        } as Float
                    ).dp
            )
    }

    // Parse colors
    val isDarkTheme = isDarkTheme()

    // ColorParser receives the current theme flag. An absent key stays Color.Unspecified, which
    // ButtonLayout turns into a transparent background, no border, or the inherited content
    // colour.
    val finalBackgroundColor = backgroundColor?.let {
        ColorParser.parse(it, isDarkTheme)
    } ?: Color.Unspecified
    val finalContentColor = contentColor?.let {
        ColorParser.parse(it, isDarkTheme)
    } ?: Color.Unspecified
    val finalBorderColor = borderColor?.let {
        ColorParser.parse(it, isDarkTheme)
    } ?: Color.Unspecified

    // Parse shape
    val buttonShape: Shape =
        when (shape) {
            "RoundedCorner" -> RoundedCornerShape(cornerRadius.dp)

            "Circle" -> CircleShape
            "Rectangle" -> RectangleShape
            else -> RectangleShape
        }

    // Parse horizontal arrangement
    val horizontalArrangementValue =
        when (horizontalArrangement) {
            "Start" -> Arrangement.Start
            "Center" -> Arrangement.Center
            "End" -> Arrangement.End
            "SpaceBetween" -> Arrangement.SpaceBetween
            "SpaceAround" -> Arrangement.SpaceAround
            "SpaceEvenly" -> Arrangement.SpaceEvenly
            else -> Arrangement.Center
        }

    // Parse vertical alignment
    val verticalAlignmentValue =
        when (verticalAlignment) {
            "Top" -> Alignment.Top
            "CenterVertically" -> Alignment.CenterVertically
            "Bottom" -> Alignment.Bottom
            else -> Alignment.CenterVertically
        }

    // Remembered so press state survives recomposition; the same source is shared with clickable
    // and its indication.
    val interactionSource = remember { MutableInteractionSource() }
    val actionHandler = CompositionLocals.localActionHandler().current
    // Keyed on both the action string and the handler, so the callback is rebuilt only when one of
    // them changes. A null action makes a click do nothing, though an enabled button still shows
    // its indication.
    val onClickCallback = remember(onClick, actionHandler) {
        {
            onClick?.let {
                actionHandler(it)
            }
            // Unit gives the lambda the () -> Unit type ButtonLayout expects, whatever the let
            // above returns.
            Unit
        }
    }

    // Arguments are positional, so their order must follow ButtonLayout's parameter list.
    // modifier.map(componentMap) comes before ButtonLayout's clip and background in the chain.
    ButtonLayout(
        onClickCallback,
        enabled,
        buttonShape,
        finalBackgroundColor,
        finalContentColor,
        contentPadding,
        finalBorderColor,
        borderWidth.dp,
        modifier
            .map(componentMap),
        Role.Button,
        LocalIndication.current,
        interactionSource,
        horizontalArrangementValue,
        verticalAlignmentValue
    ) {
        // Children are composed in list order along the Row, each through DynamicComponent.
        children.forEach { child ->
            DynamicComponent(map = child)
        }
    }
}

// The button's frame: shape, colours and border around a Row of its children. An unspecified
// colour draws nothing and leaves the children's own colours.
@Composable
private fun ButtonLayout(
    onClick: () -> Unit,
    enabled: Boolean,
    shape: Shape,
    containerColor: Color,
    contentColor: Color,
    contentPadding: PaddingValues,
    borderColor: Color,
    borderWidth: Dp,
    modifier: Modifier,
    role: Role,
    indication: Indication?,
    interactionSource: MutableInteractionSource,
    horizontalArrangement: Arrangement.Horizontal,
    verticalAlignment: Alignment.Vertical,
    content: @Composable RowScope.() -> Unit
) {
    // A border is drawn only with a positive width and a specified colour. The default borderWidth
    // of 0f therefore gives no border.
    val border = if (borderWidth > 0.dp && borderColor.isSpecified) Modifier.border(borderWidth, borderColor, shape) else Modifier
    // Modifier order matters here. Clip comes first, confining the background and press indication
    // to the shape. The border draws over the background, and clickable covers the padded area.
    // Padding comes last, so it insets only the children.
    Row(
        modifier = modifier
            .clip(shape)
            .background(containerColor.takeOrElse { Color.Transparent }, shape)
            .then(border)
            .clickable(interactionSource, indication, enabled, role = role, onClick = onClick)
            .padding(contentPadding),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = verticalAlignment
    ) {
        // An unspecified content colour falls back to the surrounding LocalContentColor, so
        // children inherit it instead of receiving Unspecified.
        CompositionLocalProvider(LocalContentColor provides contentColor.takeOrElse { LocalContentColor.current }) {
            content()
        }
    }
}
