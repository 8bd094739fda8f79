/*
 * Tracks hover on a compact cell in an endless pointer-event loop: Enter raises the shared flag
 * only for non-header cells with non-blank text.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.compactCellHover(
    header: Boolean,
    text: String,
    hovering: MutableState<Boolean>
) {
    while (true) {
        val ev = awaitPointerEvent()
        when (ev.type) {
            PointerEventType.Enter -> if (!header && text.isNotBlank()) hovering.value = true
            // Exit clears the flag for every cell, so it cannot stay raised after leaving.
            PointerEventType.Exit -> hovering.value = false
        }
    }
}
