/*
 * Turns a Ctrl+press on a placed lesson cell into a call to the toggle callback with the cell's
 * placement id.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed

internal suspend fun AwaitPointerEventScope.compactInteractiveToggleFixed(
    data: CompactLessonCell,
    onToggleFixed: (String) -> Unit
) {
    while (true) {
        val ev = awaitPointerEvent()
        // Cells without a placement id, and Ctrl with the right button held, are ignored.
        if (ev.type == PointerEventType.Press &&
            data.placementId != null &&
            ev.keyboardModifiers.isCtrlPressed &&
            !ev.buttons.isSecondaryPressed
        ) {
            onToggleFixed(data.placementId)
            // Marks the press consumed, which later pointer handlers can check to skip it.
            ev.changes.forEach { it.consume() }
        }
    }
}
