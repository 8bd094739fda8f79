package com.evvilor.tuantkb.ui.screens

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed

// Ctrl + primary press on a placed lesson toggles its fixed state and consumes the event.
internal suspend fun AwaitPointerEventScope.handleFixedToggle(
    placementId: String?,
    onToggleFixed: () -> Unit,
) {
    // The loop never ends on its own; only cancelling the enclosing pointer-input coroutine stops
    // it.
    while (true) {
        val pointerEvent = awaitPointerEvent()
        // Presses with the secondary button held are left for the context-menu handler.
        if (
            pointerEvent.type == PointerEventType.Press &&
            placementId != null &&
            pointerEvent.keyboardModifiers.isCtrlPressed &&
            !pointerEvent.buttons.isSecondaryPressed
        ) {
            onToggleFixed()
            // Consuming the changes lets later handlers that check consumption ignore this
            // Ctrl-press.
            pointerEvent.changes.forEach { it.consume() }
        }
    }
}
