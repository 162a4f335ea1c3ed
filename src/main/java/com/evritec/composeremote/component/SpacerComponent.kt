/*
 * Renders a Compose Spacer whose size and look come only from the modifier that modifier.map
 * builds from the component map.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun Spacer(
    componentMap: Map<String, Any?>,
    modifier: Modifier = Modifier,
) {
    Spacer(modifier.map(componentMap))
}
