package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.solver.TimetableSlot

/**
 * Passes the four drag state holders themselves, so resetDrag acts on their live values.
 */
private fun resetDragCopyAction(
    draggedPlacementId: MutableState<String?>,
    draggedUnplacedAssignmentId: MutableState<String?>,
    draggedSlot: MutableState<TimetableSlot?>,
    hoveredSlot: MutableState<TimetableSlot?>,
): () -> Unit = {
    resetDrag(draggedPlacementId, draggedUnplacedAssignmentId, draggedSlot, hoveredSlot)
}
