/*
 * Pointer-input handler that runs tap detection on a row and forwards the assignment's id to the
 * selection callback.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.evvilor.tuantkb.domain.TeachingAssignment

// Both a single tap and a double tap select the assignment.
internal class TapSelectHandler(private val onSelected: (String?) -> Unit, private val assignment: TeachingAssignment) :
    PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Because onDoubleTap is supplied, detectTapGestures waits for a possible second tap, so a
        // single tap is reported only after the double-tap timeout. A double tap fires once,
        // through onDoubleTap.
        detectTapGestures(
            onDoubleTap = { onSelected(assignment.id) },
            onTap = { onSelected(assignment.id) }
        )
    }
}
