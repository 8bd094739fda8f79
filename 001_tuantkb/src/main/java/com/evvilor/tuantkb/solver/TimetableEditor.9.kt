package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject

class TimetableEditor {

    // Checks that the updated project is exactly the original with the given moves applied,
    // and that the result breaks no rule that the original did not already break.
    private fun isValidAlternativeResult(
        original: SchoolProject,
        updated: SchoolProject,
        moves: List<PlacementMove>
    ): Boolean {
        // An empty move list is not an alternative, even when updated equals original.
        if (moves.isEmpty() || original.placements.size != updated.placements.size) return false
        val originalById = original.placements.associateBy { it.id }
        val updatedById = updated.placements.associateBy { it.id }
        // associateBy keeps only the last row per id, so a smaller map means duplicate ids in
        // updated.
        if (originalById.keys != updatedById.keys || updatedById.size != updated.placements.size) return false
        // Maps are compared, so placement order does not matter, but every field must equal the
        // result of replaying the moves.
        if (applyMoves(original.placements, moves).associateBy { it.id } != updatedById) return false
        if (updated.placements.any { !original.schedule.allowsSlot(it.dayOfWeek, it.session, it.period) }) return false
        if (updated.placements.any { originalById[it.id]?.assignmentId != it.assignmentId }) return false
        if (original.assignments.mapTo(HashSet()) { it.id } != updated.assignments.mapTo(HashSet()) { it.id }) return false
        // Every assignment must keep its lesson count and stay within its weekly periods.
        if (original.assignments.any { assignment ->
                original.placements.count { it.assignmentId == assignment.id } !=
                    updated.placements.count { it.assignmentId == assignment.id } ||
                    updated.placements.count { it.assignmentId == assignment.id } > assignment.periodsPerWeek
            }
        ) return false
        // Every fixed lesson must still be present at its fixed slot.
        if (original.fixedPlacements.any { fixed ->
                updated.placements.none {
                    it.assignmentId == fixed.assignmentId &&
                        it.dayOfWeek == fixed.dayOfWeek &&
                        it.session == fixed.session &&
                        it.period == fixed.period
                }
            }
        ) return false
        // A row that sits at a fixed slot in the original must not have moved.
        if (original.placements.any { row ->
                isFixed(original, row.assignmentId, row.toSlot()) && updatedById[row.id]?.toSlot() != row.toSlot()
            }
        ) return false
        // Advanced constraints are checked only for the assignments the moves touch.
        val affected = moves.mapTo(HashSet()) { it.assignmentId }
        // Linked occurrences of a moved lesson must all land on the move's target slot.
        if (moves.any { move ->
                linkedOccurrencePlacementIds(original, move.assignmentId, move.from).any { id ->
                    updatedById[id]?.toSlot() != move.to
                }
            }
        ) return false
        if (validateRemainingConflicts(original, updated.placements, moves).isNotEmpty()) return false
        if (validateAdvancedConstraints(original, updated.placements, affected).isNotEmpty()) return false
        val integrity = BasicTimetableSolver()
        val oldIssues = integrity.validatePlacementIntegrity(original, original.placements).mapTo(HashSet()) { it.detail }
        // Issues are matched by detail text, so only issue texts the original did not already have
        // cause rejection.
        if (integrity.validatePlacementIntegrity(updated, updated.placements).any { it.detail !in oldIssues }) return false
        return true
    }
}
