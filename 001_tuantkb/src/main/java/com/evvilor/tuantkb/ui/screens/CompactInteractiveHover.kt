/*
 * Raises a shared hover flag when the pointer enters a lesson cell with non-blank text and clears
 * it on exit.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.compactInteractiveHover(
    data: CompactLessonCell,
    hovering: MutableState<Boolean>
) {
    while (true) {
        val ev = awaitPointerEvent()
        when (ev.type) {
            PointerEventType.Enter -> if (data.text.isNotBlank()) hovering.value = true
            // Exit clears the flag even for blank cells, which never raised it.
            PointerEventType.Exit -> hovering.value = false
        }
    }
}
