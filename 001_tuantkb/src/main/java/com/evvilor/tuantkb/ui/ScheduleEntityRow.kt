/*
 * Draws one selectable list entry: a name, an optional second line, a tint when selected, and
 * Up/Down arrow stepping handed back to the caller through onStep.
 */
package com.evvilor.tuantkb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A class, teacher or room in the side list of step 4; warning marks one with lessons left. */
@Composable
internal fun ScheduleEntityRow(
    name: String,
    fullName: String?,
    selected: Boolean,
    warning: Boolean = false,
    onClick: () -> Unit,
    onStep: (Int) -> Unit,
) {
    // onPreviewKeyEvent sees keys before the children do; only a KeyDown of Up or Down is
    // consumed, calling onStep with -1 or 1, so key-up events and other keys pass on.
    Column(
        Modifier.fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) false
                else when (e.key) { Key.DirectionUp -> { onStep(-1); true }; Key.DirectionDown -> { onStep(1); true }; else -> false }
            }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
    ) {
        // Bold marks the selected row on top of the 12% primary tint behind it.
        Text(name, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
        fullName?.let {
            // The warning flag colours only this second line, so a row with a null fullName shows
            // no warning at all.
            Text(it, style = MaterialTheme.typography.labelSmall, color = if (warning) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondary)
        }
    }
}
