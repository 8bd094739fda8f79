package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

// A secondary-button press opens the cell's context menu.
internal suspend fun AwaitPointerEventScope.handleContextMenuPress(
    contextMenuExpanded: MutableState<Boolean>,
) {
    // The loop runs until the enclosing pointer-input coroutine is cancelled.
    while (true) {
        val pointerEvent = awaitPointerEvent()
        // The press is not consumed, so other pointer handlers still receive it.
        if (pointerEvent.type == PointerEventType.Press && pointerEvent.buttons.isSecondaryPressed) {
            contextMenuExpanded.value = true
        }
    }
}
