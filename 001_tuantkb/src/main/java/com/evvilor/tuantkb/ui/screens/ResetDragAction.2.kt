package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.solver.TimetableSlot

/**
 * Receives only the drag and hover holders, so the pending and rejected previews are out of
 * resetDrag's reach.
 */
private class ResetDragAction(
    private val draggedPlacementId: MutableState<String>,
    private val draggedUnplacedAssignmentId: MutableState<String>,
    private val draggedSlot: MutableState<TimetableSlot>,
    private val hoveredSlot: MutableState<TimetableSlot>
) : () -> Unit {
    override fun invoke() = resetDrag(
        draggedPlacementId = draggedPlacementId,
        draggedUnplacedAssignmentId = draggedUnplacedAssignmentId,
        draggedSlot = draggedSlot,
        hoveredSlot = hoveredSlot
    )
}
