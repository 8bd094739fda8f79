/*
 * Gathers the controller and all eight drag and preview states into one callback that takes no
 * arguments. When a drag ends, this callback hands all of them to finishDrag, which decides what
 * happens to the pending or rejected move and insert.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState

import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.solver.ManualInsertPreview
import com.evvilor.tuantkb.solver.ManualMovePreview
import com.evvilor.tuantkb.solver.TimetableSlot

/**
 * Each MutableState is held by reference, so any writes that finishDrag makes are seen by every
 * reader of the same state object.
 */
internal class FinishDragAction(
    private val controller: AppController,
    private val draggedPlacementId: MutableState<String?>,
    private val draggedUnplacedAssignmentId: MutableState<String?>,
    private val draggedSlot: MutableState<TimetableSlot?>,
    private val hoveredSlot: MutableState<TimetableSlot?>,
    private val pendingMove: MutableState<ManualMovePreview?>,
    private val rejectedMove: MutableState<ManualMovePreview?>,
    private val pendingInsert: MutableState<ManualInsertPreview?>,
    private val rejectedInsert: MutableState<ManualInsertPreview?>,
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep the same-typed pairs from being swapped without any compiler error:
        // the four drag states, pending with rejected move, and pending with rejected insert.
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
}
