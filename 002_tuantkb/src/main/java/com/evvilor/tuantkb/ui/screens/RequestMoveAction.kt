/*
 * Turns a move request into a callback that takes an assignment id and a target slot. It binds the
 * controller and the pending and rejected move preview states that requestMove receives.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState

import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.solver.ManualMovePreview
import com.evvilor.tuantkb.solver.TimetableSlot

internal class RequestMoveAction(
    private val controller: AppController,
    private val pendingMove: MutableState<ManualMovePreview?>,
    private val rejectedMove: MutableState<ManualMovePreview?>,
) : (String, TimetableSlot) -> Unit {
    override fun invoke(assignmentId: String, targetSlot: TimetableSlot) {
        requestMove(
            controller = controller,
            pendingMove = pendingMove,
            rejectedMove = rejectedMove,
            assignmentId = assignmentId,
            targetSlot = targetSlot,
        )
    }
}
