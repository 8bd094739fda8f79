package com.evvilor.tuantkb.solver

import androidx.compose.runtime.internal.StabilityInferred
import com.evvilor.tuantkb.domain.SchoolProject

@StabilityInferred(parameters = 1)
class TimetableEditor {

    /**
     * Returns an updated copy of the project, or throws IllegalArgumentException at the first
     * failed check.
     */
    fun apply(project: SchoolProject, preview: ManualMovePreview): SchoolProject {
        if (!preview.canApply) throw IllegalArgumentException("Phương án đổi tiết chưa hợp lệ.")
        requireCurrentMoves(project, preview.moves)
        val ejectedIds = preview.ejectedPlacementIds
        if (project.placements.any { it.id in ejectedIds && isFixed(project, it.assignmentId, it.toSlot()) }) {
            throw IllegalArgumentException("Không thể đưa tiết khóa về Chưa xếp.")
        }
        // A linked occurrence group is ejected whole or not at all.
        val linkedEjection = project.placements.filter { it.id in ejectedIds }.any { placement ->
            linkedOccurrencePlacementIds(project, placement.assignmentId, placement.toSlot()).any { it !in ejectedIds }
        }
        if (linkedEjection) throw IllegalArgumentException("Không thể đưa một phần nhóm ghép về Chưa xếp.")
        // Moves are applied before ejected ids are dropped, so an ejected placement is removed
        // even if it also has a move.
        val movedPlacements = applyMoves(project.placements, preview.moves)
            .filterNot { it.id in ejectedIds }
        if (movedPlacements.any { placement ->
                !project.schedule.allowsSlot(placement.dayOfWeek, placement.session, placement.period)
            }) throw IllegalArgumentException("Phương án đổi tiết có tiết ngoài lịch học.")

        val changes = preview.constraintChanges
        val updatedProject = project.copy(
            assignments = project.assignments.map { assignment ->
                val updatedLimit = changes.assignmentMaxPeriodsPerSession[assignment.id]
                if (updatedLimit == null) assignment else assignment.copy(maxPeriodsPerSession = updatedLimit)
            },
            teacherUnavailableSlots = project.teacherUnavailableSlots.filterNot { it.id in changes.removedTeacherUnavailableSlotIds },
            classUnavailableSlots = project.classUnavailableSlots,
            subjectClassRules = mergeSubjectClassRules(project, changes),
            subjectSessionRules = mergeSubjectRules(project, changes),
            placements = movedPlacements,
        )
        // Moves of placements sent back to "Chưa xếp" are left out of the conflict check.
        val allowedMoves = preview.moves.filterNot { it.placementId in ejectedIds }
        // Ejected assignments are included so their remaining placements are rechecked against the
        // advanced constraints.
        val affectedAssignments = preview.moves.map { it.assignmentId }.toSet() +
            project.placements.filter { it.id in ejectedIds }.map { it.assignmentId }.toSet()
        if (validateRemainingConflicts(updatedProject, movedPlacements, allowedMoves).isNotEmpty() ||
            validateAdvancedConstraints(updatedProject, movedPlacements, affectedAssignments).isNotEmpty()
        ) {
            throw IllegalArgumentException("Phương án không còn hợp lệ trên TKB hiện tại.")
        }

        // Only integrity issues that were not already present before the edit block it.
        val integrityValidator = BasicTimetableSolver()
        val baseline = integrityValidator.validatePlacementIntegrity(project, project.placements)
            .map { it.detail }.toHashSet()
        val afterEdit = integrityValidator.validatePlacementIntegrity(updatedProject, movedPlacements)
        // Issues are matched by their detail text, so an existing issue whose wording changes
        // after the edit counts as new and blocks it.
        if (afterEdit.any { it.detail !in baseline }) {
            throw IllegalArgumentException("Phương án phát sinh lỗi toàn vẹn TKB.")
        }

        return updatedProject
    }

    private fun requireCurrentMoves(project: SchoolProject, moves: List<PlacementMove>) {
        val byId = project.placements.associateBy { it.id }
        // Checked before associateBy, which would otherwise keep only the last move for a repeated
        // placement id.
        if (moves.map { it.placementId }.distinct().size != moves.size) {
            throw IllegalArgumentException("Phương án có tiết trùng.")
        }
        if (moves.any { move ->
                val current = byId[move.placementId]
                // A changed slot or assignment means the preview was built on an older timetable.
                current == null || current.assignmentId != move.assignmentId || current.toSlot() != move.from ||
                    isFixed(project, move.assignmentId, move.from)
            }) throw IllegalArgumentException("TKB đã thay đổi hoặc có tiết khóa; hãy xem trước lại.")
        val moveById = moves.associateBy { it.placementId }
        if (moves.any { move ->
                linkedOccurrencePlacementIds(project, move.assignmentId, move.from).any {
                    // A linked placement missing from the moves gives null here, so the whole
                    // group must be moved, and to the same slot.
                    moveById[it]?.to != move.to
                }
            }) throw IllegalArgumentException("Phương án không di chuyển đồng bộ nhóm ghép.")
    }

}
