/*
 * Supplies two scroll-aware containers: a vertically scrolling column paired with a scrollbar that
 * shares its scroll state, and a dropdown menu sized by a fixed width and a capped height.
 */
package com.evvilor.tuantkb.ui.components

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A Column that scrolls vertically, with a scrollbar at its right edge. */
@Composable
fun ScrollableColumn(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One remembered state drives both the scrolling and the scrollbar, so the bar tracks the
    // content position across recompositions.
    val state = rememberScrollState()
    Box(modifier) {
        // The 12 dp end padding keeps content clear of the scrollbar drawn over the right edge of
        // the Box.
        Column(Modifier.verticalScroll(state).padding(end = 12.dp), verticalArrangement = verticalArrangement, content = content)
        VerticalScrollbar(rememberScrollbarAdapter(state), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/** A DropdownMenu of the given width whose items scroll once they pass maxHeight. */
@Composable
fun ScrollableDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    maxHeight: Dp = 320.dp,
    width: Dp = 220.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // heightIn(max) lets short menus shrink to their content while taller ones stop at maxHeight,
    // 320 dp by default.
    DropdownMenu(expanded, onDismissRequest, Modifier.width(width).heightIn(max = maxHeight), content = content)
}
