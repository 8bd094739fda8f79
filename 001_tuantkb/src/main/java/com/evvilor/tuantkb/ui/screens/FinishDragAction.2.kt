package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.solver.ManualInsertPreview
import com.evvilor.tuantkb.solver.ManualMovePreview
import com.evvilor.tuantkb.solver.TimetableSlot

/**
 * Bundles the controller and every drag and preview holder so finishDrag can be passed around as a
 * no-argument callback; the holders themselves are captured, so their values are read when
 * invoked.
 */
private class FinishDragAction(
    private val controller: AppController,
    private val draggedPlacementId: MutableState<String>,
    private val draggedUnplacedAssignmentId: MutableState<String>,
    private val draggedSlot: MutableState<TimetableSlot>,
    private val hoveredSlot: MutableState<TimetableSlot>,
    private val pendingMove: MutableState<ManualMovePreview>,
    private val rejectedMove: MutableState<ManualMovePreview>,
    private val pendingInsert: MutableState<ManualInsertPreview>,
    private val rejectedInsert: MutableState<ManualInsertPreview>
) : () -> Unit {
    /**
     * Named arguments matter here: several holders share a type, so swapping two would still
     * compile.
     */
    override fun invoke() = finishDrag(
        controller = controller,
        draggedPlacementId = draggedPlacementId,
        draggedUnplacedAssignmentId = draggedUnplacedAssignmentId,
        draggedSlot = draggedSlot,
        hoveredSlot = hoveredSlot,
        pendingMove = pendingMove,
        rejectedMove = rejectedMove,
        pendingInsert = pendingInsert,
        rejectedInsert = rejectedInsert
    )
}
