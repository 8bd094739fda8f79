/*
 * Waits for pointer events until its coroutine is cancelled; a secondary-button press runs onClick
 * first, then opens the context menu.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

// Opens the context menu on a secondary-button press and consumes the event.
internal suspend fun AwaitPointerEventScope.awaitSecondaryPress(onClick: () -> Unit, contextMenuExpanded: MutableState<Boolean>) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            onClick()
            contextMenuExpanded.value = true
            // Consuming every change stops other gesture handlers from also acting on this press.
            event.changes.forEach { it.consume() }
        }
    }
}
