package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.solver.ManualInsertPreview
import com.evvilor.tuantkb.solver.ManualMovePreview
import com.evvilor.tuantkb.solver.TimetableSlot

/**
 * Returns a no-argument callback that runs finishDrag on the given states. It captures the state
 * holders, not their values, so it reads whatever they hold when invoked.
 */
internal fun finishDrag13(
    controller: AppController,
    draggedPlacementId: MutableState<String?>,
    draggedUnplacedAssignmentId: MutableState<String?>,
    draggedSlot: MutableState<TimetableSlot?>,
    hoveredSlot: MutableState<TimetableSlot?>,
    pendingMove: MutableState<ManualMovePreview?>,
    rejectedMove: MutableState<ManualMovePreview?>,
    pendingInsert: MutableState<ManualInsertPreview?>,
    rejectedInsert: MutableState<ManualInsertPreview?>,
): () -> Unit =
    {
        finishDrag(
            controller = controller,
            draggedPlacementId = draggedPlacementId,
            draggedUnplacedAssignmentId = draggedUnplacedAssignmentId,
            draggedSlot = draggedSlot,
            hoveredSlot = hoveredSlot,
            pendingMove = pendingMove,
            rejectedMove = rejectedMove,
            pendingInsert = pendingInsert,
            rejectedInsert = rejectedInsert,
        )
    }
