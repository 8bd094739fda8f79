package com.evvilor.tuantkb

import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.CombinedLessonGroup
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.withTeacherShortNames
import com.evvilor.tuantkb.solver.BasicTimetableSolver
import com.evvilor.tuantkb.solver.UnplacedLesson
import java.nio.file.Path
import java.time.LocalTime
import kotlin.collections.eachCount

class AppController(
    private val store: ProjectStore = ProjectStore(),
    private val solver: BasicTimetableSolver = BasicTimetableSolver(),
)
{
    private fun updateProject(updated: SchoolProject, preservePlacements: Boolean = false) {
        // Any difference in these fields clears placements unless preservePlacements is set.
        // Changes to placements or fixedPlacements alone keep them. The comparison uses the raw
        // update, before room and fixed-placement normalization.
        val structureChanged = project.school.schoolType != updated.school.schoolType
            || project.school.multipleCampuses != updated.school.multipleCampuses
            || project.campuses != updated.campuses
            || project.campusTravelRules != updated.campusTravelRules
            || project.classes != updated.classes
            || project.teachers != updated.teachers
            || project.subjects != updated.subjects
            || project.subjectSessionRules != updated.subjectSessionRules
            || project.shiftSplitEnabled != updated.shiftSplitEnabled
            || project.shiftSplitGroups != updated.shiftSplitGroups
            || project.subjectClassRules != updated.subjectClassRules
            || project.subjectConsecutiveRules != updated.subjectConsecutiveRules
            || project.subjectUnavailableSlots != updated.subjectUnavailableSlots
            || project.teacherLoadRules != updated.teacherLoadRules
            || project.subjectGroups != updated.subjectGroups
            || project.subjectGroupRules != updated.subjectGroupRules
            || project.rooms != updated.rooms
            || project.assignments != updated.assignments
            || project.combinedLessonGroups != updated.combinedLessonGroups
            || project.schedule != updated.schedule
            || project.teacherUnavailableSlots != updated.teacherUnavailableSlots
            || project.classUnavailableSlots != updated.classUnavailableSlots
            || project.roomUnavailableSlots != updated.roomUnavailableSlots
        val assignmentIds = updated.assignments.map { it.id }.toHashSet()
        // A blank roomId is stored as null, so blank and absent rooms are treated the same.
        val normalizedAssignments = updated.assignments.map { assignment ->
            assignment.copy(roomId = assignment.roomId?.takeIf { it.isNotBlank() })
        }
        val aliasUpdated = updated.withTeacherShortNames()
        // Fixed placements whose assignment no longer exists are dropped.
        val sanitizedFixed = updated.fixedPlacements.filter { it.assignmentId in assignmentIds }
        // The assignments and fixedPlacements from withTeacherShortNames are replaced by the
        // normalized lists.
        val intermediate = aliasUpdated.copy(
            assignments = normalizedAssignments,
            fixedPlacements = sanitizedFixed,
        )
        project = if (!preservePlacements && structureChanged) {
            // Structural changes clear placements unless they are to be preserved.
            intermediate.copy(placements = emptyList()).touch()
        } else {
            intermediate.touch()
        }
        // This is computed after the assignment above, so cleared placements show up as unplaced.
        unplacedLessons = calculateUnplaced(project)
        store.saveAutosave(project)
        statusMessage = "Đã tự động lưu lúc ${LocalTime.now().withNano(0)}."
        // Runs last so that an integrity warning overwrites the autosave status message.
        refreshPlacementIntegrityWarning()
    }

    private fun exportExcel(label: String, destination: Path, block: () -> Unit) {
        // Failures from block are caught and only reported in the status message. They are not
        // rethrown.
        runCatching { block() }
            .onSuccess { statusMessage = "Đã lưu $label: ${destination.fileName}" }
            .onFailure { statusMessage = "Không thể lưu $label: ${it.message}" }
    }

    private fun calculateUnplaced(source: SchoolProject): List<UnplacedLesson> {
        val placedByAssignment = source.placements.groupingBy { it.assignmentId }.eachCount()
        return source.assignments.mapNotNull { assignment ->
            val remaining = assignment.periodsPerWeek - (placedByAssignment[assignment.id] ?: 0)
            if (remaining > 0) UnplacedLesson(assignment, remaining) else null
        }
    }

    private fun refreshPlacementIntegrityWarning() {
        placementIntegrityWarning = solver.validatePlacementIntegrity(project, project.placements)
        if (placementIntegrityWarning.isNotEmpty()) {
            statusMessage =
                "CẢNH BÁO TOÀN VẸN TKB: ${placementIntegrityWarning.first().detail} " +
                    "Không được xác nhận 100% hoặc lưu kết quả mới cho đến khi xử lý."
        }
    }

    private fun pruneCombinedGroups(
        groups: List<CombinedLessonGroup>,
        validAssignmentIds: Set<String>,
    ): List<CombinedLessonGroup> {
        return groups.mapNotNull { group ->
            val remainingIds = group.assignmentIds
                .filter { it in validAssignmentIds }
                .distinct()
            // Duplicate ids are removed first, so a group is dropped when fewer than two distinct
            // surviving assignments remain.
            if (remainingIds.size < 2) null else group.copy(assignmentIds = remainingIds)
        }
    }

    private fun <T> naturalCodeComparator(selector: (T) -> String): Comparator<T> =
        Comparator { left, right ->
            naturalCodeKey(selector(left)).compareTo(naturalCodeKey(selector(right)))
        }

    // Zero-pads digit runs so codes sort numerically.
    private fun naturalCodeKey(value: String): String =
        value.uppercase()
            .replace(Regex("""\d+""")) { it.value.padStart(8, '0') }
}
