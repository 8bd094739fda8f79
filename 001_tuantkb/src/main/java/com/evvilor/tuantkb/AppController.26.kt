package com.evvilor.tuantkb

import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.ClassUnavailableSlot
import com.evvilor.tuantkb.domain.combinedGroupForAssignment
import com.evvilor.tuantkb.solver.ManualInsertPreview
import com.evvilor.tuantkb.solver.ManualMovePreview
import com.evvilor.tuantkb.solver.PlacementSuggestion
import com.evvilor.tuantkb.solver.TimetableEditor
import com.evvilor.tuantkb.solver.TimetableSlot
import com.evvilor.tuantkb.solver.slotLabel

/**
 * Front for timetable edits: validates requests against the current project, records undo and
 * backups, and reports results through statusMessage.
 */
class AppController(
    private val store: ProjectStore,
    private val timetableEditor: TimetableEditor,
) {
    fun markPlacementAsClassBreak(placementId: String): Boolean {
        return runCatching {
            // runCatching is inline, so these early returns exit the whole function with false
            // without reaching getOrElse.
            val placement = project.placements.firstOrNull { it.id == placementId } ?: return false
            val combinedGroup = project.combinedGroupForAssignment(placement.assignmentId)
            // A combined lesson is one occurrence shared by several assignments, so every
            // assignment in the group loses its placement in this slot together.
            val occurrenceAssignmentIds = combinedGroup?.assignmentIds?.toSet() ?: setOf(placement.assignmentId)
            val occurrencePlacements = project.placements.filter {
                it.assignmentId in occurrenceAssignmentIds &&
                    it.dayOfWeek == placement.dayOfWeek &&
                    it.session == placement.session &&
                    it.period == placement.period
            }
            // One locked placement blocks the whole occurrence, so a group is never split into
            // kept and removed parts.
            if (occurrencePlacements.any { isPlacementFixed(it.id) }) {
                setFixedPlacementNotice(
                    if (combinedGroup != null) {
                        "Không thể cho nghỉ tiết học chung đang khóa. Hãy bỏ khóa nhóm tiết này trước rồi thử lại."
                    } else {
                        "Không thể cho nghỉ tiết đang khóa. Hãy bỏ khóa tiết này trước rồi thử lại."
                    },
                )
                return false
            }
            if (occurrencePlacements.isEmpty()) return false

            // Undo snapshot and backup are taken only after validation passes, so refused attempts
            // leave no undo entry.
            rememberScheduleEdit()
            store.createAutomaticBackup(project, "before-mark-class-break")

            // Placements whose assignment is missing are still removed but add no unavailable
            // slot.
            val unavailableKeys = occurrencePlacements.mapNotNull { occurrence ->
                project.assignments.firstOrNull { it.id == occurrence.assignmentId }?.let { assignment ->
                    Triple(assignment.classId, occurrence.dayOfWeek, occurrence.session to occurrence.period)
                }
            }
            val addedUnavailableSlots = unavailableKeys.map { (classId, day, slot) ->
                ClassUnavailableSlot(
                    classId = classId,
                    dayOfWeek = day,
                    session = slot.first,
                    period = slot.second,
                )
            }
            // Drops existing entries for the same class and slot so re-marking does not duplicate
            // them.
            val retainedUnavailableSlots = project.classUnavailableSlots.filterNot { old ->
                addedUnavailableSlots.any {
                    it.classId == old.classId && it.dayOfWeek == old.dayOfWeek &&
                        it.session == old.session && it.period == old.period
                }
            }
            val occurrenceIds = occurrencePlacements.map { it.id }.toSet()
            updateProject(
                project.copy(
                    placements = project.placements.filterNot { it.id in occurrenceIds },
                    classUnavailableSlots = retainedUnavailableSlots + addedUnavailableSlots,
                ),
                preservePlacements = true,
            )
            // Falls back to a generic label when the assignment, subject or code is missing or
            // blank.
            val subjectLabel = project.assignments.firstOrNull { it.id == placement.assignmentId }
                ?.let { assignment -> project.subjects.firstOrNull { it.id == assignment.subjectId } }
                ?.code
                .orEmpty()
                .ifBlank { "tiết học" }
            statusMessage = buildString {
                append("Đã cho nghỉ ")
                append(subjectLabel)
                append(" tại ")
                append(slotLabel(TimetableSlot(placement.dayOfWeek, placement.session, placement.period)))
                append("; tiết đã chuyển về Chưa xếp. TKB hiện tại được giữ nguyên, không tự xếp lại. Bấm Xếp TKB khi muốn xếp lại. Có thể Ctrl+Z để hoàn tác.")
            }
            true
        }.getOrElse { error ->
            statusMessage = "Không thể cho nghỉ tiết: ${error.message}"
            false
        }
    }

    fun previewManualMove(sourcePlacementId: String, target: TimetableSlot): ManualMovePreview =
        timetableEditor.previewMove(project, sourcePlacementId, target)

    fun previewUnplacedPlacement(assignmentId: String, target: TimetableSlot): ManualInsertPreview =
        timetableEditor.previewInsert(project, assignmentId, target)

    fun suggestUnplacedPlacements(assignmentId: String, limit: Int = 5): List<PlacementSuggestion> =
        timetableEditor.suggestInsertions(project, assignmentId, limit)

}
