/*
 * Draws one row of an applied-constraint list: a checkbox, a title and a subtitle, tinted when the
 * row's key is in the selected set, plus a dropdown menu that a secondary mouse press opens. The
 * caller builds the class once with the rows, the selected keys and two callbacks, then calls
 * invoke for each list index. Nothing here changes the selection. The caller must pass a new
 * selected set for the tint and checkbox to update.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Holds the list state as plain constructor values, so a new instance is needed whenever items or
 * selected change.
 */
internal class AppliedConstraintItemContent(
    private val items: List<AppliedConstraintRow>,
    private val selected: Set<String>,
    private val onToggle: (AppliedConstraintRow) -> Unit,
    private val onDeleteOne: (AppliedConstraintRow) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be a valid position in items, or the lookup throws.
        val row = items[index]
        val on = row.key in selected
        // Keying remember on row.key resets the menu to closed when this list slot shows a
        // different row.
        val expand = remember(row.key) { mutableStateOf(false) }
        // The DropdownMenu anchors to this Box, so the menu opens from the row's top-left corner.
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(
                        if (on) MaterialTheme.colorScheme.primary.copy(alpha = 0.07f) else Color.Transparent
                    )
                    .clickable { onToggle(row) }
                    .pointerInput(row.key) {
                        // A secondary mouse press opens the row's context menu
                        awaitEachGesture {
                            // awaitFirstDown sees only the primary mouse button on desktop, so the
                            // press is read from the raw event. Primary, touch and stylus presses
                            // only toggle.
                            val d = awaitPointerEvent()
                            // Both checks are needed: a pointer event can report the secondary
                            // button as held while moving or releasing, and only the initial press
                            // should open the menu.
                            if (d.type == PointerEventType.Press && d.buttons.isSecondaryPressed) {
                                // Closing is left to onDismissRequest below and to
                                // AppliedConstraintMenu, which receives this same state holder.
                                expand.value = true
                            }
                        }
                    }
                    .padding(horizontal = 8.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The new checked value from the checkbox is ignored, so clicking the box and
                // clicking the row both send the same onToggle call.
                Checkbox(
                    checked = on,
                    onCheckedChange = { onToggle(row) }
                )
                // Weight 1 makes the text take the width left after the checkbox, so long titles
                // get an ellipsis instead of pushing the row wider.
                Column(Modifier.weight(1f)) {
                    Text(
                        row.title,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        row.subtitle,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.secondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            DropdownMenu(
                expanded = expand.value,
                onDismissRequest = { expand.value = false },
                modifier = Modifier.border(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant,
                    RoundedCornerShape(4.dp)
                )
            ) {
                // The menu gets the current selection flag and both callbacks for this row, so its
                // actions apply only to this row.
                AppliedConstraintMenu(
                    menuExpand = expand,
                    onToggle = onToggle,
                    row = row,
                    onDeleteOne = onDeleteOne,
                    on = on
                )
            }
        }
        // The divider sits outside the Box, so every item, including the last, ends with a line
        // below the row.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f)
        )
    }
}
