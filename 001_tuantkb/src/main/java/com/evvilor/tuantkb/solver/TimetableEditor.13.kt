package com.evvilor.tuantkb.solver

import androidx.compose.runtime.internal.StabilityInferred
import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.TeachingAssignment

@StabilityInferred(parameters = 1)
class TimetableEditor {

    private fun applyMoves(
        current: List<LessonPlacement>,
        moves: List<PlacementMove>,
    ): List<LessonPlacement> {
        // When several moves share a placementId, associateBy keeps the last one, so that move
        // wins.
        val moveById = moves.associateBy { it.placementId }
        return current.map { placement ->
            val move = moveById[placement.id] ?: return@map placement
            // Only the slot fields change. Placements without a move pass through unchanged and
            // keep their list order.
            placement.copy(
                dayOfWeek = move.to.dayOfWeek,
                session = move.to.session,
                period = move.to.period,
            )
        }
    }

    private fun validateRemainingConflicts(
        project: SchoolProject,
        proposed: List<LessonPlacement>,
        moves: List<PlacementMove>,
    ): List<String> {
        val assignments = project.assignments.associateBy { it.id }
        // A linked set drops identical messages, such as both lessons of a clashing pair being
        // moved, and keeps first-seen order.
        val problems = linkedSetOf<String>()
        moves.forEach { move ->
            val moved = proposed.firstOrNull { it.id == move.placementId } ?: return@forEach
            // Moves whose placement or assignment is not found are skipped rather than reported.
            val assignment = assignments[moved.assignmentId] ?: return@forEach
            proposed
                .asSequence()
                .filter { other ->
                    other.id != moved.id &&
                        other.dayOfWeek == moved.dayOfWeek &&
                        other.session == moved.session &&
                        other.period == moved.period
                }
                .forEach { other ->
                    val otherAssignment = assignments[other.assignmentId] ?: return@forEach
                    if (hasPlacementConflict(project, assignment, otherAssignment)) {
                        val resource = resourceConflictDescription(project, assignment, otherAssignment)
                        problems += "Chưa thể tự xử lý hết xung đột tại ${slotLabel(moved.toSlot())}${if (resource.isBlank()) "" else ": $resource"}."
                    }
                }
        }
        return problems.toList()
    }

}
