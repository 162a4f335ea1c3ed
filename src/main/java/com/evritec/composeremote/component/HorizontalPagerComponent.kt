/*
 * Renders a node's children as swipeable pages, composing each page's map through DynamicComponent
 * as the pager shows it.
 */
package com.evritec.composeremote.component

import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Pages through "children" sideways, one node a page. */
@Composable
fun HorizontalPager(componentMap: Map<String, Any?>, modifier: Modifier = Modifier) {
    val children = componentMap.readValue<List<Map<String, Any?>>>("children").orEmpty()
    // The count lambda reads the current list, so a node with no "children" gives zero pages.
    val state = rememberPagerState { children.size }
    androidx.compose.foundation.pager.HorizontalPager(state = state, modifier = modifier.map(componentMap)) { page ->
        DynamicComponent(children[page])
    }
}
