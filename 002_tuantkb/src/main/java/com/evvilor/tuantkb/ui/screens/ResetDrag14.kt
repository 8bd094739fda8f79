package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.solver.TimetableSlot

/**
 * Returns a callback that runs resetDrag on the four drag states only. The controller and preview
 * states are not passed to it.
 */
internal fun resetDrag14(
    draggedPlacementId: MutableState<String?>,
    draggedUnplacedAssignmentId: MutableState<String?>,
    draggedSlot: MutableState<TimetableSlot?>,
    hoveredSlot: MutableState<TimetableSlot?>,
): () -> Unit =
    {
        resetDrag(
            draggedPlacementId = draggedPlacementId,
            draggedUnplacedAssignmentId = draggedUnplacedAssignmentId,
            draggedSlot = draggedSlot,
            hoveredSlot = hoveredSlot,
        )
    }
