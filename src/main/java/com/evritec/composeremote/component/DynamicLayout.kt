/*
 * Turns a map describing a UI node into composables. DynamicComponent reads the node's "type",
 * resolving a "{ref}" form through the node's "variables" map, and passes the merged map to the
 * matching renderer. DynamicLayoutWithVariables merges the variable sets, provides them through
 * VariableProvider, fixes the dark theme state, and then renders the layout map. Unknown types
 * render nothing.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import app.featuretable.FeaturesTable
import lookup.MapLookup
import variable.VariableProvider
import variable.localVariables

/**
 * Each renderer receives variableRender, the merged map, rather than the raw map, so local
 * variables reach every child renderer.
 */
@Composable
fun DynamicComponent(
    map: Map<String, Any?>,
    modifier: Modifier = Modifier,
) {
    // Plus keeps the right side when keys clash, so a key in localVariables.current, including
    // "type", replaces the same key from map.
    val variableRender = map + localVariables.current
    // If the read throws, the error is printed and type is null. A missing key yields "", while a
    // key that is present with a null value stays null. Both cases, like any non-String value, end
    // up as "" below and render nothing.
    val type = runCatching { variableRender["type"] }.onFailure {
        println("Error: ${it.message} - type")
    }.getOrNull() ?: "".takeIf { !variableRender.containsKey("type") }
    // Tipe berbentuk "{ref}" diambil dari variabel
    val typeValue = if (type is String && type.startsWith("{") && type.endsWith("}")) {
        // A missing or non-map "variables" entry is treated as an empty map.
        @Suppress("UNCHECKED_CAST") val variables =
            variableRender["variables"] as? Map<String, Any?>
        // Strips the outer braces, so "{header}" gives ref "header". A ref containing '#' goes to
        // ValueResolver.resolveVariable, any other ref goes to MapLookup.findValue, and a
        // non-String result becomes "".
        type.substring(1, type.lastIndex).let { ref ->
            if (ref.contains("#")) {
                @Suppress("UNCHECKED_CAST")
                ValueResolver.resolveVariable(
                    variables = variables.orEmpty(),
                    ref = ref
                )
            } else {
                MapLookup.findValue(variables.orEmpty(), ref)
            }
        }.let { it as? String }.orEmpty()
    } else {
        type as? String ?: ""
    }
    // The resolved name is matched case-sensitively against the fixed names below. Anything else,
    // including "", falls to the empty else branch.
    when (ValueResolver.resolveValue(
        value = typeValue,
        owner = variableRender,
        isGradient = "type".startsWith("gradient")
    )) {

        "Row" ->
            RowComponent.renderRow(
                componentMap = variableRender,
                modifier = modifier
            )

        "Spacer" ->
            Spacer(
                componentMap = variableRender,
                modifier = modifier
            )

        "Box" ->
            BoxComponent.renderBox(
                componentMap = variableRender,
                modifier = modifier
            )

        "Column" ->
            renderColumn(
                componentMap = variableRender,
                modifier = modifier
            )

        "Text" ->
            Text(
                componentMap = variableRender,
                modifier = modifier
            )

        "HorizontalPager" ->
            HorizontalPager(
                componentMap = variableRender,
                modifier = modifier
            )

        "Image" ->
            Image(
                map = variableRender,
                modifier = modifier
            )

        "FeaturesTable" ->
            FeaturesTable(
                componentMap = variableRender,
                modifier = modifier
            )

        "GradientBox" ->
            SimpleGradientBox(
                componentMap = variableRender,
                modifier = modifier
            )

        "Button" ->
            Button(
                componentMap = variableRender,
                modifier = modifier
            )

        else -> {}
    }
}

/**
 * Composable untuk merender layout dari [LayoutWithVariables].
 *
 * Fungsi ini membuat [VariableProvider] secara otomatis dengan menggabungkan
 * variabel default ([LayoutWithVariables.defaultVariables]), variabel eksternal
 * ([LayoutWithVariables.externalVariables]), dan [initialVariables] (override).
 *
 * Mendukung mode gelap (dark theme) dari [LocalDarkThemeState] bila tersedia,
 * atau dari pengaturan sistem.
 *
 * @param layoutWithVariables Layout beserta variabel-variabelnya.
 * @param initialVariables Variabel awal yang akan mengoverride default/external variables.
 * @param modifier Modifier untuk root layout.
 * @param onVariableChange Callback perubahan variabel.
 */
@Composable
fun DynamicLayoutWithVariables(
    layoutWithVariables: LayoutWithVariables,
    initialVariables: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onVariableChange: (String) -> Unit = {}
) {
    // Later maps win on duplicate keys: initialVariables override externalVariables, which
    // override defaultVariables.
    val allVariables = layoutWithVariables.defaultVariables +
            layoutWithVariables.externalVariables +
            initialVariables

    VariableProvider.Provide(variables = allVariables) {
        // Darkmode detection: check dari override dulu, baru system
        val isDark = LocalDarkThemeState.current ?: isSystemInDarkTheme()

        // Providing the resolved Boolean means descendants read a non-null value even when no
        // outer provider set one.
        CompositionLocalProvider(LocalDarkThemeState provides isDark) {
            // localVariables.current is merged here and again inside DynamicComponent, so its keys
            // override layoutMap keys.
            DynamicComponent(
                map = layoutWithVariables.layoutMap + localVariables.current,
                modifier = modifier
            )
        }
    }
}
