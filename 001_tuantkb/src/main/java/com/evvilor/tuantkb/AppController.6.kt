package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.SubjectClassRule
import com.evvilor.tuantkb.domain.SubjectUnavailableSlot
import com.evvilor.tuantkb.domain.TeacherLoadRule

class AppController {

    fun replaceSubjectUnavailable(subjectId: String, classId: String?, slots: Set<Triple<Int, Session, Int>>) {
        if (project.subjects.none { it.id == subjectId }) {
            statusMessage = "Không tìm thấy môn học để lưu thời gian cấm."
            return
        }
        // A null classId means the slots apply to the subject in every class, so no class lookup
        // is needed.
        if (classId != null && project.classes.none { it.id == classId }) {
            statusMessage = "Không tìm thấy lớp học để lưu thời gian cấm môn."
            return
        }
        rememberConstraintChange()
        // Replace every blocked slot of this subject/class pair with the new selection.
        val retained = project.subjectUnavailableSlots.filterNot { it.subjectId == subjectId && it.classId == classId }
        val added = slots.map { (day, session, period) ->
            SubjectUnavailableSlot(subjectId = subjectId, classId = classId, day = day, session = session, period = period)
        }
        updateProject(project.copy(subjectUnavailableSlots = retained + added))
        statusMessage = "Đã lưu khung thời gian không xếp môn học. Cần xếp lại TKB để áp dụng."
    }


    fun updateTeacherLoadRule(rule: TeacherLoadRule) {
        if (project.teachers.none { it.id == rule.teacherId }) {
            statusMessage = "Không tìm thấy giáo viên để lưu ràng buộc tải dạy."
            return
        }

        // Clamp every limit to what the current schedule can actually offer.
        val teachingDays = project.schedule.teachingDays.size.coerceAtLeast(1)
        val normalized = rule.copy(
            maxTeachingDaysPerWeek = rule.maxTeachingDaysPerWeek?.coerceIn(1, teachingDays),
            maxSessionsPerWeek = rule.maxSessionsPerWeek?.coerceIn(
                1,
                teachingDays * if (project.schedule.hasAfternoonSession) 2 else 1
            ),
            maxPeriodsPerSession = rule.maxPeriodsPerSession?.coerceIn(
                1,
                maxOf(
                    project.schedule.morningPeriods,
                    if (project.schedule.hasAfternoonSession) project.schedule.afternoonPeriods else 0
                ).coerceAtLeast(1)
            ),
            maxMorningSessionsPerWeek = rule.maxMorningSessionsPerWeek?.coerceIn(1, teachingDays),
            maxAfternoonSessionsPerWeek = if (project.schedule.hasAfternoonSession) {
                // An afternoon limit is only kept when the schedule has an afternoon session.
                rule.maxAfternoonSessionsPerWeek?.coerceIn(1, teachingDays)
            } else {
                null
            }
        )

        // Recorded only after validation, so a rejected save leaves no history entry.
        rememberConstraintChange()
        val rules = project.teacherLoadRules.filterNot { it.teacherId == rule.teacherId }
        // A rule with no limits left removes the teacher's rule instead of storing an empty one.
        updateProject(project.copy(teacherLoadRules = if (normalized.isEmpty) rules else rules + normalized))
        statusMessage = "Đã lưu ràng buộc tải dạy của giáo viên. Cần xếp lại TKB để áp dụng."
    }

    private fun normalizeSubjectClassRule(rule: SubjectClassRule): SubjectClassRule {
        val maxPeriodsInSession = maxOf(
            project.schedule.morningPeriods,
            project.schedule.afternoonPeriods
        ).coerceAtLeast(1)
        // Caps are bounded by the weekly periods assigned to this subject and class. Assignments
        // of 3 and 2 allow at most 5. With no assignments the cap is still 1, so coerceIn never
        // gets an empty range.
        val weeklyAssigned = project.assignments
            .filter { it.subjectId == rule.subjectId && it.classId == rule.classId }
            .sumOf { it.periodsPerWeek }
            .coerceAtLeast(1)
        return rule.copy(
            maxPeriodsPerSession = rule.maxPeriodsPerSession?.coerceIn(1, maxPeriodsInSession),
            maxMorningPeriodsPerWeek = rule.maxMorningPeriodsPerWeek?.coerceIn(1, weeklyAssigned),
            maxAfternoonPeriodsPerWeek = if (project.schedule.hasAfternoonSession) {
                rule.maxAfternoonPeriodsPerWeek?.coerceIn(1, weeklyAssigned)
            } else {
                null
            }
        )
    }

    fun updateSubjectClassRule(rule: SubjectClassRule) {
        if (project.subjects.none { it.id == rule.subjectId } || project.classes.none { it.id == rule.classId }) {
            statusMessage = "Không tìm thấy môn hoặc lớp để lưu ràng buộc."
            return
        }

        val normalized = normalizeSubjectClassRule(rule)
        rememberConstraintChange()
        val rules = project.subjectClassRules.filterNot {
            it.subjectId == rule.subjectId && it.classId == rule.classId
        }
        updateProject(project.copy(subjectClassRules = if (normalized.isEmpty) rules else rules + normalized))
        statusMessage = "Đã lưu ràng buộc môn học theo lớp. Cần xếp lại TKB để áp dụng."
    }

    fun updateSubjectClassRules(rules: List<SubjectClassRule>, message: String) {
        if (rules.isEmpty()) {
            statusMessage = "Không có thay đổi ràng buộc để lưu."
            return
        }
        // Rules whose subject or class no longer exists are dropped. If none remain, nothing is
        // saved.
        val normalized = rules
            .filter { rule -> project.subjects.any { it.id == rule.subjectId } && project.classes.any { it.id == rule.classId } }
            .takeIf { it.isNotEmpty() }
            ?.map { normalizeSubjectClassRule(it) }
            ?: run {
                statusMessage = "Không tìm thấy môn hoặc lớp hợp lệ để lưu ràng buộc."
                return
            }
        val changedKeys = normalized.map { it.subjectId to it.classId }.toHashSet()
        rememberConstraintChange()
        val retained = project.subjectClassRules.filterNot { it.subjectId to it.classId in changedKeys }
        // Every submitted key replaces its old rule. Keys whose new rule is empty are cleared.
        updateProject(project.copy(subjectClassRules = retained + normalized.filterNot { it.isEmpty }))
        statusMessage = message
    }


}
