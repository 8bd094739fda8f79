/*
 * Records one placement moving from a source slot to a target slot.
 */
package com.evvilor.tuantkb.solver

data class PlacementMove(
    val placementId: String,
    val assignmentId: String,
    val from: TimetableSlot,
    val to: TimetableSlot
)
