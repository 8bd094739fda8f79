package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.SubjectClassRule
import com.evvilor.tuantkb.domain.SubjectSessionMode
import com.evvilor.tuantkb.domain.SubjectSessionRule
import com.evvilor.tuantkb.domain.subjectClassRule
import com.evvilor.tuantkb.domain.timetableName

/**
 * Only raises limits, switches modes to BOTH or turns flags off, so the result never tightens a
 * constraint. Each message is kept once, in insertion order.
 */
class TimetableEditor {
    // Collects the teacher slots to unlock and the subject rules to relax so that the proposed placements are accepted.
    private fun buildConstraintChanges(
        project: SchoolProject,
        proposed: List<LessonPlacement>,
        moves: List<PlacementMove>
    ): ManualConstraintChanges {
        val assignmentsById = project.assignments.associateBy { it.id }
        val unlockedTeacherSlots = linkedSetOf<String>()
        val maxPeriodUpdates = mutableMapOf<String, Int>()
        val classRuleUpdates = mutableMapOf<Pair<String, String>, SubjectClassRule>()
        val sessionRuleUpdates = mutableMapOf<String, SubjectSessionRule>()
        val messages = mutableSetOf<String>()

        // Moves whose assignment id is not in the project are skipped, both here and in the rule
        // pass.
        moves.forEach { move ->
            val assignment = assignmentsById[move.assignmentId] ?: return@forEach
            val classCode = project.classes.firstOrNull { it.id == assignment.classId }?.code ?: "?"
            assignment.teacherIds.forEach { teacherId ->
                val teacherCode = project.teachers.firstOrNull { it.id == teacherId }?.timetableName ?: "?"
                project.teacherUnavailableSlots
                    .filter {
                        // Only an exact day, session and period match on the destination slot is
                        // unlocked. The slot the lesson leaves is left untouched.
                        it.teacherId == teacherId &&
                            it.dayOfWeek == move.to.dayOfWeek &&
                            it.session == move.to.session &&
                            it.period == move.to.period
                    }
                    .forEach { unavailableSlot ->
                        unlockedTeacherSlots += unavailableSlot.id
                        messages += "Bỏ ô nghỉ của giáo viên $teacherCode tại ${slotLabel(move.to)}."
                    }
            }
        }

        // Each subject and class pair is checked once, even when several moves touch it.
        val affectedRuleKeys = moves
            .mapNotNull { assignmentsById[it.assignmentId] }
            .map { it.subjectId to it.classId }
            .distinct()

        affectedRuleKeys.forEach { (subjectId, classId) ->
            val sampleAssignment = project.assignments.firstOrNull { it.subjectId == subjectId && it.classId == classId }
                ?: return@forEach
            var rule = classRuleUpdates[subjectId to classId]
                ?: project.subjectClassRule(sampleAssignment.subjectId, sampleAssignment.classId)
            val classCode = project.classes.firstOrNull { it.id == classId }?.code ?: "?"
            val subjectCode = project.subjects.firstOrNull { it.id == subjectId }?.code ?: "?"
            // Counts come from the whole proposed timetable, not just the moved lessons, so each
            // limit reflects the final state.
            val assignedItems = proposed.filter {
                val item = assignmentsById[it.assignmentId]
                item != null && item.classId == classId && item.subjectId == subjectId
            }
            // Counts per day across both sessions. For example, two morning and one afternoon
            // lesson on the same day give 3, which covers the case where all of them share one
            // session.
            val maxSameDay = assignedItems
                .groupingBy { it.dayOfWeek }
                .eachCount()
                .values
                .maxOrNull() ?: 0
            if (rule.maxPeriodsPerSession?.let { maxSameDay > it } == true) {
                val oldValue = requireNotNull(rule.maxPeriodsPerSession)
                rule = rule.copy(maxPeriodsPerSession = maxSameDay)
                messages += "Tăng giới hạn $subjectCode của lớp $classCode từ $oldValue lên $maxSameDay tiết/buổi."
            } else if (rule.maxPeriodsPerSession == null) {
                // With no class-level limit, the effective limit is the smallest per-assignment
                // value for this subject and class.
                val currentMax = project.assignments
                    .filter { it.subjectId == subjectId && it.classId == classId }
                    .minOfOrNull { it.maxPeriodsPerSession }
                    ?: sampleAssignment.maxPeriodsPerSession
                if (maxSameDay > currentMax) {
                    rule = rule.copy(maxPeriodsPerSession = maxSameDay)
                    messages += "Tăng giới hạn $subjectCode của lớp $classCode từ $currentMax lên $maxSameDay tiết/buổi."
                }
            }

            val morningCount = assignedItems.count { it.session == Session.MORNING }
            val afternoonCount = assignedItems.count { it.session == Session.AFTERNOON }
            rule.maxMorningPeriodsPerWeek?.let { max ->
                if (morningCount > max) {
                    rule = rule.copy(maxMorningPeriodsPerWeek = morningCount)
                    messages += "Tăng giới hạn tiết sáng/tuần của $subjectCode lớp $classCode từ $max lên $morningCount."
                }
            }
            rule.maxAfternoonPeriodsPerWeek?.let { max ->
                if (afternoonCount > max) {
                    rule = rule.copy(maxAfternoonPeriodsPerWeek = afternoonCount)
                    messages += "Tăng giới hạn tiết chiều/tuần của $subjectCode lớp $classCode từ $max lên $afternoonCount."
                }
            }
            rule.sessionMode?.let { mode ->
                val violate = when (mode) {
                    SubjectSessionMode.MORNING_ONLY -> afternoonCount > 0
                    SubjectSessionMode.AFTERNOON_ONLY -> morningCount > 0
                    SubjectSessionMode.BOTH -> false
                    // FIXED always counts as violated, so any moved lesson under it switches the
                    // rule to BOTH.
                    SubjectSessionMode.FIXED -> true
                }
                if (violate) {
                    rule = rule.copy(sessionMode = SubjectSessionMode.BOTH)
                    messages += "Đổi buổi học của $subjectCode lớp $classCode sang cả sáng và chiều để chấp nhận vị trí mới."
                }
            }
            if (rule.alternateDays) {
                val days = assignedItems.map { it.dayOfWeek }.distinct().sorted()
                // Day numbers are compared as integers, so days 2, 3 and 5 fail because of 2 and
                // 3.
                val hasConsecutiveDays = days.zipWithNext().any { (a, b) -> b - a == 1 }
                if (hasConsecutiveDays) {
                    rule = rule.copy(alternateDays = false)
                    messages += "Tắt ràng buộc học cách ngày của $subjectCode lớp $classCode để chấp nhận vị trí mới."
                }
            }
            if (rule.oneSessionPerDay) {
                val sessionConflict = assignedItems
                    .groupBy { it.dayOfWeek }
                    .any { (_, items) -> items.map { it.session }.distinct().size > 1 }
                if (sessionConflict) {
                    rule = rule.copy(oneSessionPerDay = false)
                    messages += "Cho phép $subjectCode lớp $classCode học cả hai ca trong cùng ngày để chấp nhận vị trí mới."
                }
            }
            // Only rules that differ from the project's current rule are recorded, so untouched
            // pairs produce no update.
            if (rule != project.subjectClassRule(sampleAssignment.subjectId, sampleAssignment.classId)) {
                classRuleUpdates[subjectId to classId] = rule
            }

            // The subject-wide session rule is consulted only when the class rule sets no mode. It
            // is keyed by subject alone, so a later class overwrites an earlier entry.
            if (rule.sessionMode == null) {
                val updatedSessionRule = relaxedSessionRule(project, sampleAssignment, proposed)
                if (updatedSessionRule != null) {
                    sessionRuleUpdates[subjectId] = updatedSessionRule
                    messages += "Đổi ràng buộc môn $subjectCode sang học cả hai buổi để chấp nhận vị trí mới."
                }
            }
        }

        return ManualConstraintChanges(
            unlockedTeacherSlots = unlockedTeacherSlots,
            unlockedBusySlots = emptySet(),
            maxPeriodUpdates = maxPeriodUpdates,
            classRuleUpdates = classRuleUpdates,
            sessionRuleUpdates = sessionRuleUpdates,
            messages = messages.toList()
        )
    }

}
