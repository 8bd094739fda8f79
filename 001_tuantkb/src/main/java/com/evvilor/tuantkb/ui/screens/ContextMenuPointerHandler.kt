/*
 * Pointer-input handler that reads every raw pointer event on a row for as long as its coroutine
 * runs. Only a press made while the secondary button is down reports this assignment's id as
 * selected. That press then sets the shared expanded state to true so the menu shows.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isSecondaryPressed
import com.evvilor.tuantkb.domain.TeachingAssignment

// A secondary-button press selects the assignment and opens its context menu.
internal class ContextMenuPointerHandler(
    private val onSelected: (String?) -> Unit,
    private val assignment: TeachingAssignment,
    private val contextMenuExpanded: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // This loop never returns on its own; it ends only when the pointer-input coroutine is
            // cancelled.
            while (true) {
                val event = awaitPointerEvent()
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                    onSelected(assignment.id)
                    contextMenuExpanded.value = true
                    // Marks the changes as consumed, so other pointer handlers that check for
                    // consumption can ignore this press.
                    event.changes.forEach { it.consume() }
                }
            }
        }
    }
}
