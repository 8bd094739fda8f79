package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.combinedGroupForAssignment
import com.evvilor.tuantkb.domain.timetableName

class TimetableEditor {

    private fun linkedAssignments(project: SchoolProject, assignmentId: String): List<TeachingAssignment> {
        // Without a combined group this yields only the assignment itself, or an empty list for an
        // unknown id. Group ids with no matching assignment are skipped.
        val group = combinedGroupForAssignment(project, assignmentId) ?: return project.assignments.filter { it.id == assignmentId }
        val byId = project.assignments.associateBy { it.id }
        return group.assignmentIds.mapNotNull { byId[it] }
    }

    /**
     * Collects the placements of every linked assignment at exactly this day, session and period.
     */
    private fun linkedOccurrencePlacementIds(
        project: SchoolProject,
        assignmentId: String,
        slot: TimetableSlot
    ): Set<String> {
        val linkedIds = linkedAssignments(project, assignmentId).mapTo(HashSet()) { it.id }
        return project.placements
            .filter { placement ->
                placement.assignmentId in linkedIds &&
                    placement.toSlot() == slot
            }
            .mapTo(mutableSetOf()) { it.id }
    }

    /**
     * Returns false whenever either side has no group, even when both ids are equal.
     */
    private fun areCombinedPeers(project: SchoolProject, leftId: String, rightId: String): Boolean {
        val leftGroup = combinedGroupForAssignment(project, leftId) ?: return false
        val rightGroup = combinedGroupForAssignment(project, rightId) ?: return false
        return leftGroup.id == rightGroup.id
    }

    /**
     * For map entries, a key in a later change overrides earlier ones. Sets keep first-seen order
     * and duplicate messages are dropped.
     */
    private fun mergeChanges(changes: List<ManualConstraintChanges>): ManualConstraintChanges {
        return ManualConstraintChanges(
            removedTeacherUnavailableSlotIds = changes.flatMapTo(LinkedHashSet()) { it.removedTeacherUnavailableSlotIds },
            removedClassUnavailableSlotIds = changes.flatMapTo(LinkedHashSet()) { it.removedClassUnavailableSlotIds },
            assignmentMaxPeriodsPerSession = changes.flatMap { it.assignmentMaxPeriodsPerSession.entries }.associate { it.toPair() },
            subjectClassRules = changes.flatMap { it.subjectClassRules.entries }.associate { it.toPair() },
            subjectSessionRules = changes.flatMap { it.subjectSessionRules.entries }.associate { it.toPair() },
            messages = changes.flatMap { it.messages }.distinct()
        )
    }

    /**
     * Blank or whitespace-only room ids count as no room, so two roomless lessons never clash on
     * room.
     */
    private fun hasResourceConflict(left: TeachingAssignment, right: TeachingAssignment): Boolean = left.classId == right.classId ||
        left.teacherIds.any { it in right.teacherIds } ||
        (normalizedRoomId(left.roomId) != null && normalizedRoomId(left.roomId) == normalizedRoomId(right.roomId))

    /**
     * The same class always conflicts, even for combined peers; peers may share only teachers and
     * rooms.
     */
    private fun hasPlacementConflict(
        project: SchoolProject,
        left: TeachingAssignment,
        right: TeachingAssignment
    ): Boolean = left.classId == right.classId ||
        (!areCombinedPeers(project, left.id, right.id) && hasResourceConflict(left, right))

    private fun normalizedRoomId(roomId: String?): String? = roomId?.trim()?.takeIf { it.isNotEmpty() }

    private fun resourceConflictDescription(
        project: SchoolProject,
        left: TeachingAssignment,
        right: TeachingAssignment
    ): String {
        val parts = mutableListOf<String>()
        if (left.classId == right.classId) {
            // An unknown class adds no part.
            project.classes.firstOrNull { it.id == left.classId }?.code?.let { parts += "trùng lớp $it" }
        }
        val duplicateTeacherNames = left.teacherIds
            .intersect(right.teacherIds.toSet())
            .map { teacherId ->
                project.teachers.firstOrNull { it.id == teacherId }?.timetableName ?: teacherId
            }
        if (duplicateTeacherNames.isNotEmpty()) {
            parts += "trùng giáo viên ${duplicateTeacherNames.joinToString(", ")}"
        }
        val leftRoom = normalizedRoomId(left.roomId)
        val rightRoom = normalizedRoomId(right.roomId)
        if (leftRoom != null && leftRoom == rightRoom) {
            // Falls back to the raw room id when the room or its code is not found.
            project.rooms.firstOrNull { it.id == leftRoom }?.code?.let { parts += "trùng phòng $it" } ?: parts.add("trùng phòng $leftRoom")
        }
        // Empty when the two assignments share no resource.
        return parts.joinToString("; ")
    }

    private fun LessonPlacement.toSlot(): TimetableSlot = TimetableSlot(dayOfWeek, session, period)
}
