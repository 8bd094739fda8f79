/*
 * Describes a proposed manual insert of one assignment into a target slot, with its errors,
 * warnings, constraint changes and relocation moves.
 */
package com.evvilor.tuantkb.solver

data class ManualInsertPreview(
    val assignmentId: String,
    val target: TimetableSlot,
    val errors: List<String>,

    val constraintChanges: ManualConstraintChanges = ManualConstraintChanges(),

    val linkedAssignmentIds: List<String> = emptyList(),

    val relocationMoves: List<PlacementMove> = emptyList(),

    val changeMessages: List<String> = emptyList(),

    val warnings: List<String> = emptyList()
) {
    val canApply: Boolean
        get() = assignmentId.isNotBlank() && errors.isEmpty()

    /**
     * Falls back to a one-item list holding assignmentId when there are no linked ids, so callers
     * always get at least one id.
     */
    val allAssignmentIds: List<String>
        get() = linkedAssignmentIds.ifEmpty { listOf(assignmentId) }

    val requiresRearrangement: Boolean
        get() = relocationMoves.isNotEmpty()
}
