/*
 * Loops forever over pointer events: a Ctrl-press on a cell with a placement id toggles fixed, and
 * a secondary press opens the context menu; either press is then consumed.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed

internal suspend fun AwaitPointerEventScope.awaitLessonGridCellPointer(
    placementId: String?,
    onToggleFixed: () -> Unit,
    contextMenuExpanded: MutableState<Boolean>,
) {
    while (true) {
        // The Initial pass sees presses before child handlers, so consuming them here keeps
        // children from reacting.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press) {
            // Ctrl with right-click skips this and opens the menu.
            if (placementId != null && event.keyboardModifiers.isCtrlPressed && !event.buttons.isSecondaryPressed) {
                onToggleFixed()
                event.changes.forEach { it.consume() }
            } else if (event.buttons.isSecondaryPressed) {
                contextMenuExpanded.value = true
                event.changes.forEach { it.consume() }
            }
        }
    }
}
