package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.solver.ManualInsertPreview
import com.evvilor.tuantkb.solver.ManualMovePreview
import com.evvilor.tuantkb.solver.TimetableSlot

/**
 * Passes the state holders, not their current values, so finishDrag sees whatever the drag and
 * preview states hold when the callback runs.
 */
private fun finishDragCopyAction(
    controller: AppController,
    draggedPlacementId: MutableState<String?>,
    draggedUnplacedAssignmentId: MutableState<String?>,
    draggedSlot: MutableState<TimetableSlot?>,
    hoveredSlot: MutableState<TimetableSlot?>,
    pendingMove: MutableState<ManualMovePreview?>,
    rejectedMove: MutableState<ManualMovePreview?>,
    pendingInsert: MutableState<ManualInsertPreview?>,
    rejectedInsert: MutableState<ManualInsertPreview?>,
): () -> Unit = {
    finishDrag(
        controller,
        draggedPlacementId,
        draggedUnplacedAssignmentId,
        draggedSlot,
        hoveredSlot,
        pendingMove,
        rejectedMove,
        pendingInsert,
        rejectedInsert,
    )
}
