/*
 * Loops over pointer events for a grid cell and sets the shared context-menu flag when a press
 * includes the secondary button.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/** Открывает контекстное меню по нажатию правой кнопки мыши */
internal suspend fun AwaitPointerEventScope.gridCellContextMenu(
    contextMenuExpanded: MutableState<Boolean>
) {
    while (true) {
        val ev = awaitPointerEvent()
        if (ev.type == PointerEventType.Press &&
            ev.buttons.isSecondaryPressed
        ) {
            // Only set here, never cleared; a second right-click while open leaves it true.
            contextMenuExpanded.value = true
        }
    }
}
