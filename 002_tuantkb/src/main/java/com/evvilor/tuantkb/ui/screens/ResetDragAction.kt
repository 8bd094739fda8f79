/*
 * Packages the four drag-tracking states into a callback that takes no arguments and passes them
 * to resetDrag. Unlike finishing a drag, this needs no controller and no preview state.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState

import com.evvilor.tuantkb.solver.TimetableSlot

internal class ResetDragAction(
    private val draggedPlacementId: MutableState<String?>,
    private val draggedUnplacedAssignmentId: MutableState<String?>,
    private val draggedSlot: MutableState<TimetableSlot?>,
    private val hoveredSlot: MutableState<TimetableSlot?>,
) : () -> Unit {
    override fun invoke() {
        resetDrag(
            draggedPlacementId = draggedPlacementId,
            draggedUnplacedAssignmentId = draggedUnplacedAssignmentId,
            draggedSlot = draggedSlot,
            hoveredSlot = hoveredSlot,
        )
    }
}
