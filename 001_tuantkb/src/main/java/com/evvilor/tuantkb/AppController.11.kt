package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.ClassUnavailableSlot
import com.evvilor.tuantkb.domain.RoomUnavailableSlot
import com.evvilor.tuantkb.domain.SubjectConsecutiveRule
import com.evvilor.tuantkb.domain.SubjectSessionRule
import com.evvilor.tuantkb.domain.newId

// This file shows one part of the AppController class: the handlers that toggle unavailable slots,
// copy class constraints and save subject session and consecutive-period rules.
// Members used here but declared elsewhere in the class:
//   val project: SchoolProject
//   fun setStatusMessage(s: String)
//   private fun rememberConstraintChange()
//   private fun updateProject(updated: SchoolProject, preservePlacements: Boolean = false)
class AppController {

    fun toggleClassUnavailable(slot: ClassUnavailableSlot) {
        rememberConstraintChange()
        // Cells match on class, day, session and period, not id, so toggling the same cell twice
        // removes it.
        val existing = project.classUnavailableSlots.firstOrNull {
            it.classId == slot.classId && it.dayOfWeek == slot.dayOfWeek && it.session == slot.session && it.period == slot.period
        }
        val updated = when {
            existing == null -> project.classUnavailableSlots + slot
            else -> project.classUnavailableSlots - existing
        }
        // Toggles keep placements; the other handlers here use the default and ask for a re-run.
        updateProject(project.copy(classUnavailableSlots = updated), preservePlacements = true)
    }

    fun toggleRoomUnavailable(slot: RoomUnavailableSlot) {
        rememberConstraintChange()
        val existing = project.roomUnavailableSlots.firstOrNull {
            it.roomId == slot.roomId && it.dayOfWeek == slot.dayOfWeek && it.session == slot.session && it.period == slot.period
        }
        val updated = when {
            existing == null -> project.roomUnavailableSlots + slot
            else -> project.roomUnavailableSlots - existing
        }
        updateProject(project.copy(roomUnavailableSlots = updated), preservePlacements = true)
    }

    fun copyClassUnavailable(sourceClassId: String, targetClassIds: Set<String>) {
        rememberConstraintChange()
        val validTargets = targetClassIds.intersect(project.classes.map { it.id }.toSet()) - sourceClassId
        if (validTargets.isEmpty()) {
            setStatusMessage("Chưa chọn lớp đích để sao chép yêu cầu.")
            return
        }
        val sourceSlots = project.classUnavailableSlots.filter { it.classId == sourceClassId }
        // Slots already on the targets are replaced, not merged; an empty source clears them.
        val retained = project.classUnavailableSlots.filterNot { it.classId in validTargets }
        val copied = validTargets.flatMap { targetId ->
            sourceSlots.map { it.copy(id = newId(), classId = targetId) }
        }
        updateProject(project.copy(classUnavailableSlots = retained + copied))
        setStatusMessage("Đã sao chép ${sourceSlots.size} ô nghỉ sang ${validTargets.size} lớp. Cần xếp lại TKB để áp dụng.")
    }

    fun updateSubjectSessionRule(rule: SubjectSessionRule) {
        // This check runs before rememberConstraintChange, so an unknown subject records no
        // change.
        if (project.subjects.none { it.id == rule.subjectId }) {
            setStatusMessage("Không tìm thấy môn học để lưu quy tắc buổi học.")
            return
        }
        rememberConstraintChange()
        val normalized = rule.copy(
            morningPeriods = rule.morningPeriods.coerceAtLeast(0),
            afternoonPeriods = rule.afternoonPeriods.coerceAtLeast(0)
        )
        val updated = project.subjectSessionRules
            .filterNot { it.subjectId == rule.subjectId } + normalized
        updateProject(project.copy(subjectSessionRules = updated))
        setStatusMessage("Đã lưu yêu cầu buổi học của môn. Cần xếp lại TKB để áp dụng.")
    }

    fun updateSubjectConsecutiveRule(
        subjectId: String,
        doublePeriodsPerWeek: Int,
        classId: String? = null,
        blockLength: Int = 2
    ) {
        if (project.subjects.none { it.id == subjectId }) {
            setStatusMessage("Không tìm thấy môn học để lưu yêu cầu tiết liền.")
            return
        }
        if (classId != null && project.classes.none { it.id == classId }) {
            setStatusMessage("Không tìm thấy lớp học để lưu yêu cầu tiết liền.")
            return
        }
        // Blocks are 2 or 3 periods long; 1 becomes 2 and 4 becomes 3.
        val normalizedLength = blockLength.coerceIn(2, 3)
        // Số block không vượt quá số block mà mọi assignment phù hợp có thể tạo ra.
        val maxBlocks = project.assignments
            .filter { it.subjectId == subjectId && (classId == null || it.classId == classId) }
            .minOfOrNull { assignment -> assignment.periodsPerWeek / normalizedLength } ?: 0
        val normalizedCount = doublePeriodsPerWeek.coerceIn(0, maxBlocks)
        rememberConstraintChange()
        // A null classId is a subject-wide rule, so each (subject, class) pair, including null,
        // keeps at most one rule.
        val retained = project.subjectConsecutiveRules.filterNot { it.subjectId == subjectId && it.classId == classId }
        val updated = if (normalizedCount == 0) retained
        else retained + SubjectConsecutiveRule(subjectId, classId, normalizedCount, normalizedLength)
        updateProject(project.copy(subjectConsecutiveRules = updated))
        setStatusMessage(
            if (normalizedCount == 0) "Đã bỏ yêu cầu tiết liền của môn."
            else "Đã đặt $normalizedCount block × $normalizedLength tiết liền/tuần. Cần xếp lại TKB để áp dụng."
        )
    }

    fun setAllSubjectsMorningOnly() {
        rememberConstraintChange()
        // Replaces every existing session rule, one new rule per subject.
        val rules = project.subjects.map { SubjectSessionRule(subjectId = it.id) }
        updateProject(project.copy(subjectSessionRules = rules))
        setStatusMessage("Đã đặt tất cả môn chỉ học buổi sáng. Có thể chỉnh riêng HĐTN thành 1 sáng + 2 chiều. Cần xếp lại TKB để áp dụng.")
    }
}
