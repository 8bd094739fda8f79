package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.solver.ManualMovePreview
import com.evvilor.tuantkb.solver.TimetableSlot

private class RequestMoveAction(
    private val controller: AppController,
    private val pendingMove: MutableState<ManualMovePreview>,
    private val rejectedMove: MutableState<ManualMovePreview>
) : (String, TimetableSlot) -> Unit {
    /**
     * Placement id and target slot come in per call; the controller and preview holders are fixed
     * at construction.
     */
    override fun invoke(placementId: String, targetSlot: TimetableSlot) =
        requestMove(controller, pendingMove, rejectedMove, placementId, targetSlot)
}
