package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject

class TimetableEditor {
    /** Penalty for gaps and spread in class and teacher timetables. */
    private fun beautyPenalty(project: SchoolProject, placements: List<LessonPlacement>): Int {
        // A placement whose assignment is missing is grouped under an empty class id and counts
        // for no teacher.
        val assignmentById = project.assignments.associateBy { it.id }
        var penalty = 0
        // Class fragmentation: empty periods inside each class session's span.
        placements.groupBy { placement -> Triple(assignmentById[placement.assignmentId]?.classId.orEmpty(), placement.dayOfWeek, placement.session) }.values.forEach { daySlots ->
            val periods = daySlots.map { it.period }.distinct().sorted()
            // A single period has no span, so it cannot leave a hole.
            if (periods.size >= 2) {
                // Holes are periods inside the first-to-last span that have no lesson. For
                // example, periods 1, 2 and 5 give holes 3 and 4, which adds 2 × 36 = 72.
                val internalHoles = (periods.first()..periods.last()).count { it !in periods }
                penalty += internalHoles * 36
            }
        }
        // Teacher fragmentation: empty periods inside each teacher session's span.
        project.teachers.forEach { teacher ->
            val teacherPlacements = placements.filter { placement ->
                assignmentById[placement.assignmentId]?.teacherIds.orEmpty().contains(teacher.id)
            }
            val teacherSessions = teacherPlacements.groupBy { it.dayOfWeek to it.session }
            teacherSessions.values.forEach { lessons ->
                val periods = lessons.map { it.period }.distinct().sorted()
                if (periods.size >= 2) {
                    val internalHoles = (periods.first()..periods.last()).count { it !in periods }
                    // Teacher holes weigh 28, less than the 36 used for class holes.
                    penalty += internalHoles * 28
                }
            }
            // Small penalties for the number of teaching days and sessions.
            penalty += teacherPlacements.map { it.dayOfWeek }.distinct().size * 3
            penalty += teacherSessions.size * 2
        }
        return penalty
    }

    fun applyInsert(project: SchoolProject, preview: ManualInsertPreview): SchoolProject {
        if (!preview.canApply) throw IllegalArgumentException(preview.errors.firstOrNull() ?: "Không thể chèn tiết chưa xếp.")
        if (validateTarget(project, preview.target).isNotEmpty()) throw IllegalArgumentException("Vị trí chèn nằm ngoài lịch học.")
        requireCurrentMoves(project, preview.relocationMoves)
        val assignmentById = project.assignments.associateBy { it.id }
        val insertions = preview.allAssignmentIds.map { assignmentId ->
            val assignment = assignmentById[assignmentId] ?: throw IllegalStateException("Không tìm thấy phân công cần chèn.")
            assignment
        }
        // Inserting into an assignment that already has all its weekly periods would exceed
        // periodsPerWeek.
        insertions.forEach { assignment ->
            val existing = project.placements.count { it.assignmentId == assignment.id }
            if (existing >= assignment.periodsPerWeek) throw IllegalArgumentException("Một lớp trong nhóm ghép đã được xếp đủ tiết.")
        }
        val changes = preview.constraintChanges
        val updatedAssignments = project.assignments.map { assignment ->
            changes.assignmentMaxPeriodsPerSession[assignment.id]?.let { assignment.copy(maxPeriodsPerSession = it) } ?: assignment
        }
        val shifted = applyMoves(project.placements, preview.relocationMoves)
        // The target slot was checked above, so this pass covers only the shifted placements.
        val validTarget = shifted.all { project.schedule.allowsSlot(it.dayOfWeek, it.session, it.period) }
        if (!validTarget) throw IllegalArgumentException("Phương án chèn có tiết ngoài lịch học.")
        val inserted = shifted + insertions.map { assignment ->
            LessonPlacement(assignmentId = assignment.id, dayOfWeek = preview.target.dayOfWeek, session = preview.target.session, period = preview.target.period)
        }
        val updatedProject = project.copy(
            subjectSessionRules = mergeSubjectRules(project, changes),
            subjectClassRules = mergeSubjectClassRules(project, changes),
            assignments = updatedAssignments,
            teacherUnavailableSlots = project.teacherUnavailableSlots.filterNot { it.id in changes.removedTeacherUnavailableSlotIds },
            classUnavailableSlots = project.classUnavailableSlots,
            placements = inserted
        )
        // Advanced constraints are checked only for inserted and relocated assignments, while
        // integrity is checked over every placement.
        val affectedIds = (preview.allAssignmentIds + preview.relocationMoves.map { it.assignmentId }).toSet()
        val valid = validateAdvancedConstraints(updatedProject, updatedProject.placements, affectedIds).isEmpty() &&
            BasicTimetableSolver().validatePlacementIntegrity(updatedProject, updatedProject.placements).isEmpty()
        if (!valid) throw IllegalArgumentException("Phương án chèn không còn hợp lệ trên TKB hiện tại.")
        // The caller's project is never modified, and the copy is returned only if every check
        // passed.
        return updatedProject
    }

    fun previewMove(project: SchoolProject, sourcePlacementId: String, target: TimetableSlot): ManualMovePreview =
        previewMoveInternal(project, sourcePlacementId, target, 0)

}
