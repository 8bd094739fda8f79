package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.SubjectSessionMode
import com.evvilor.tuantkb.domain.campusPlacementErrors
import com.evvilor.tuantkb.domain.effectiveSubjectSessionRule
import com.evvilor.tuantkb.domain.shiftSplitFallbackBlocked
import com.evvilor.tuantkb.domain.shiftSplitReservedSessionFor
import com.evvilor.tuantkb.domain.shiftSplitSessionFor
import com.evvilor.tuantkb.domain.subjectClassRule
import com.evvilor.tuantkb.domain.subjectConsecutiveRule
import com.evvilor.tuantkb.domain.subjectUnavailableAt
import com.evvilor.tuantkb.domain.teacherLoadRule
import com.evvilor.tuantkb.domain.timetableName

object TimetableEditor {
    /**
     * Collects the messages of the advanced scheduling rules broken by [proposed]
     * for the assignments listed in [affectedAssignmentIds].
     */
    private fun validateAdvancedConstraints(
        project: SchoolProject,
        proposed: List<LessonPlacement>,
        affectedAssignmentIds: Set<String>
    ): List<String> {
        // With no affected assignments this returns at once, so campus placement errors are not
        // reported either.
        if (affectedAssignmentIds.isEmpty()) return emptyList()
        val assignmentsById = project.assignments.associateBy { it.id }
        val affectedAssignments = affectedAssignmentIds.mapNotNull(assignmentsById::get)
        // A linked set drops repeated messages but keeps them in first-seen order. Two affected
        // assignments with the same class and subject would otherwise report each broken rule
        // twice.
        val errors = linkedSetOf<String>()
        errors += campusPlacementErrors(project, proposed)

        affectedAssignments.forEach { affected ->
            val affectedPlacements = proposed.filter { placement ->
                val assignment = assignmentsById[placement.assignmentId]
                assignment?.classId == affected.classId && assignment.subjectId == affected.subjectId
            }
            val classRule = subjectClassRule(project, affected.subjectId, affected.classId)
            val subjectCode = validateAdvancedConstraintsSubjectCode(project, affected.subjectId)
            val classCode = validateAdvancedConstraintsClassCode(project, affected.classId)

            affectedPlacements.forEach { placement ->
                val assignment = assignmentsById[placement.assignmentId] ?: affected
                val slot = placement.toSlot()
                if (project.classUnavailableSlots.any {
                        it.classId == affected.classId &&
                            it.dayOfWeek == placement.dayOfWeek &&
                            it.session == placement.session &&
                            it.period == placement.period
                    }
                ) {
                    errors += "Lớp $classCode nghỉ tại ${slotLabel(slot)}."
                }
                assignment.teacherIds.forEach { teacherId ->
                    val blocked = project.teacherUnavailableSlots.any {
                        it.teacherId == teacherId &&
                            it.dayOfWeek == placement.dayOfWeek &&
                            it.session == placement.session &&
                            it.period == placement.period
                    }
                    if (blocked) {
                        val teacherName = project.teachers.firstOrNull { it.id == teacherId }?.timetableName ?: "?"
                        errors += "GV $teacherName không dạy tại ${slotLabel(slot)}."
                    }
                }
                assignment.roomId?.takeIf(String::isNotBlank)?.let { roomId ->
                    val blocked = project.roomUnavailableSlots.any {
                        it.roomId == roomId &&
                            it.dayOfWeek == placement.dayOfWeek &&
                            it.session == placement.session &&
                            it.period == placement.period
                    }
                    if (blocked) {
                        val roomCode = project.rooms.firstOrNull { it.id == roomId }?.code ?: "?"
                        errors += "Phòng chức năng $roomCode không sử dụng tại ${slotLabel(slot)}."
                    }
                }
                if (subjectUnavailableAt(project, assignment, placement.dayOfWeek, placement.session, placement.period)) {
                    errors += "$subjectCode · $classCode không được xếp tại ${slotLabel(slot)}."
                }
                val preferredSession = shiftSplitSessionFor(project, affected)
                if (preferredSession != null) {
                    val reserved = shiftSplitReservedSessionFor(project, affected)
                    // With no reserved session, any placement outside the preferred session is an
                    // error. With a reserved session, an off-session placement is rejected only
                    // when the fallback for that day is blocked.
                    if (reserved == null && placement.session != preferredSession) {
                        val preferredName = if (preferredSession == Session.MORNING) "buổi sáng" else "buổi chiều"
                        errors += "$subjectCode · lớp $classCode phải ở $preferredName theo cấu hình chia ca."
                    } else if (placement.session != preferredSession && shiftSplitFallbackBlocked(
                            project,
                            affected,
                            placement.dayOfWeek,
                            placement.session,
                            affectedPlacements
                        )
                    ) {
                        val preferredName = if (preferredSession == Session.MORNING) "buổi sáng" else "buổi chiều"
                        errors += "$subjectCode · lớp $classCode đang tràn ca vì ca ưu tiên là $preferredName; ngày ${placement.dayOfWeek} đã có môn lệch ca cố định ở ca này nên không thể chèn thêm. Hãy chọn ngày khác hoặc chạy xếp lại."
                    }
                }
                classRule.sessionMode?.let { mode ->
                    val invalid = when (mode) {
                        SubjectSessionMode.MORNING_ONLY -> placement.session != Session.MORNING
                        SubjectSessionMode.AFTERNOON_ONLY -> placement.session != Session.AFTERNOON
                        // A class-level FIXED mode rejects every placement of this subject and
                        // class in this per-placement check.
                        SubjectSessionMode.FIXED -> true
                        SubjectSessionMode.BOTH -> false
                    }
                    if (invalid) {
                        errors += "$subjectCode · $classCode đang có ràng buộc ca học riêng; vị trí ${slotLabel(placement.toSlot())} không hợp lệ."
                    }
                }
            }

            // The subject-wide session rule applies only when the class rule sets no session mode
            // of its own.
            if (classRule.sessionMode == null) {
                val globalRule = effectiveSubjectSessionRule(project, affected)
                when (globalRule.mode) {
                    SubjectSessionMode.MORNING_ONLY -> if (affectedPlacements.any { it.session != Session.MORNING }) {
                        errors += "$subjectCode · $classCode chỉ được học buổi sáng."
                    }
                    SubjectSessionMode.AFTERNOON_ONLY -> if (affectedPlacements.any { it.session != Session.AFTERNOON }) {
                        errors += "$subjectCode · $classCode chỉ được học buổi chiều."
                    }
                    SubjectSessionMode.FIXED -> {
                        val morning = affectedPlacements.count { it.session == Session.MORNING }
                        val afternoon = affectedPlacements.count { it.session == Session.AFTERNOON }
                        // Neither session may go over its quota, even while placements are
                        // incomplete. An exact split is required only once all periodsPerWeek are
                        // placed. For example, with 2 morning and 1 afternoon out of 3, two
                        // morning placements pass, but three complete placements with 3 morning
                        // fail.
                        if (morning > globalRule.morningPeriods ||
                            afternoon > globalRule.afternoonPeriods ||
                            (
                                affectedPlacements.size == affected.periodsPerWeek &&
                                    (
                                        morning != globalRule.morningPeriods ||
                                            afternoon != globalRule.afternoonPeriods
                                    )
                            )
                        ) {
                            errors += "$subjectCode · $classCode phải giữ đúng phân bổ ${globalRule.morningPeriods} tiết sáng / ${globalRule.afternoonPeriods} tiết chiều."
                        }
                    }
                    SubjectSessionMode.BOTH -> Unit
                }
            }
            // The assignment's own per-session limit is used only when the class rule gives none.
            // Otherwise the class rule's limit below replaces it.
            if (classRule.maxPeriodsPerSession == null) {
                // Counts placements per day and session pair. No placements gives 0, which never
                // goes over a limit.
                val maxInSession = affectedPlacements.groupingBy { it.dayOfWeek to it.session }
                    .eachCount().values.maxOrNull() ?: 0
                if (maxInSession > affected.maxPeriodsPerSession) {
                    errors += "$subjectCode · $classCode chỉ cho tối đa ${affected.maxPeriodsPerSession} tiết trong một buổi."
                }
            }
            classRule.maxPeriodsPerSession?.let { maxInSession ->
                val bySession = affectedPlacements.groupingBy { it.dayOfWeek to it.session }.eachCount()
                val actual = bySession.values.maxOrNull() ?: 0
                if (actual > maxInSession) {
                    errors += "$subjectCode · $classCode chỉ cho tối đa $maxInSession tiết trong một buổi."
                }
            }
            classRule.maxMorningPeriodsPerWeek?.let { maxMorning ->
                val actual = affectedPlacements.count { it.session == Session.MORNING }
                if (actual > maxMorning) errors += "$subjectCode · $classCode chỉ cho tối đa $maxMorning tiết buổi sáng/tuần."
            }
            classRule.maxAfternoonPeriodsPerWeek?.let { maxAfternoon ->
                val actual = affectedPlacements.count { it.session == Session.AFTERNOON }
                if (actual > maxAfternoon) errors += "$subjectCode · $classCode chỉ cho tối đa $maxAfternoon tiết buổi chiều/tuần."
            }
            if (classRule.alternateDays) {
                // Days are compared as numbers after sorting, so days 2 and 3 count as adjacent
                // and days 2 and 4 do not. There is no wrap from the last day back to the first.
                val days = affectedPlacements.map { it.dayOfWeek }.distinct().sorted()
                val adjacent = days.zipWithNext().any { (left, right) -> right - left == 1 }
                if (adjacent) errors += "$subjectCode · $classCode phải học cách ngày."
            }
            if (classRule.oneSessionPerDay) {
                val sessionsPerDay = affectedPlacements.groupBy { it.dayOfWeek }
                    .mapValues { (_, values) -> values.map { placement -> placement.session }.distinct().size }
                if (sessionsPerDay.values.any { it > 1 }) {
                    errors += "$subjectCode · $classCode chỉ được xuất hiện trong 1 ca mỗi ngày."
                }
            }
            val consecutiveRule = subjectConsecutiveRule(project, affected.subjectId, affected.classId)
            // Blocks are checked only once every weekly period is placed, so a timetable still
            // being edited is not rejected for missing blocks.
            if (consecutiveRule.doublePeriodsPerWeek > 0 && affectedPlacements.size >= affected.periodsPerWeek) {
                val requiredBlocks = consecutiveRule.doublePeriodsPerWeek
                // The block length is clamped to 2..3, so a rule value of 1 or 5 is treated as 2
                // or 3.
                val blockLength = consecutiveRule.blockLength.coerceIn(2, 3)
                // Counts non-overlapping runs of blockLength consecutive periods in each day and session.
                val consecutiveBlocks = affectedPlacements
                    .groupBy { it.dayOfWeek to it.session }
                    .values
                    .sumOf { sessionPlacements ->
                        val periods = sessionPlacements.map { it.period }.distinct().sorted()
                        var count = 0
                        var index = 0
                        // This is a greedy scan from the lowest period. With blockLength 2,
                        // periods 1,2,3,4 give 2 blocks, but 1,2,3 give only 1. With blockLength
                        // 3, periods 1,2,4,5,6 give 1 block (4-6).
                        while (index <= periods.size - blockLength) {
                            val start = periods[index]
                            if ((0 until blockLength).all { offset -> periods.getOrNull(index + offset) == start + offset }) {
                                count++
                                index += blockLength
                            } else {
                                index++
                            }
                        }
                        count
                    }
                if (consecutiveBlocks < requiredBlocks) {
                    errors += "$subjectCode · $classCode phải giữ $requiredBlocks block × $blockLength tiết liền."
                }
            }
        }

        // Teachers come from every assignment in an affected class and subject scope, not only
        // from the affected ids.
        val affectedScopes = affectedAssignments.mapTo(HashSet()) { it.classId to it.subjectId }
        val teacherIds = project.assignments
            .filter { (it.classId to it.subjectId) in affectedScopes }
            .flatMap { it.teacherIds }.toSet()
        teacherIds.forEach { teacherId ->
            val rule = teacherLoadRule(project, teacherId)
            if (rule.isEmpty) return@forEach
            val teacherName = project.teachers.firstOrNull { it.id == teacherId }?.timetableName ?: "?"
            // Slots are gathered from the whole proposed timetable for this teacher, not only from
            // affected placements. The set counts two placements in the same day, session and
            // period as one slot.
            val affectedTeachingSlots = proposed.mapNotNullTo(linkedSetOf()) { placement ->
                val assignment = assignmentsById[placement.assignmentId] ?: return@mapNotNullTo null
                if (teacherId in assignment.teacherIds) {
                    Triple(placement.dayOfWeek, placement.session, placement.period)
                } else {
                    null
                }
            }
            val affectedDays = affectedTeachingSlots.map { it.first }.toSet()
            val affectedSessions = affectedTeachingSlots.map { it.first to it.second }.toSet()
            rule.maxTeachingDaysPerWeek?.let { maxDays ->
                if (affectedDays.size > maxDays) errors += "GV $teacherName chỉ được dạy tối đa $maxDays ngày/tuần."
            }
            rule.maxSessionsPerWeek?.let { maxSessions ->
                if (affectedSessions.size > maxSessions) errors += "GV $teacherName chỉ được dạy tối đa $maxSessions buổi/tuần."
            }
            rule.maxMorningSessionsPerWeek?.let { maxMorning ->
                if (affectedSessions.count { it.second == Session.MORNING } > maxMorning) errors += "GV $teacherName chỉ được dạy tối đa $maxMorning buổi sáng/tuần."
            }
            rule.maxAfternoonSessionsPerWeek?.let { maxAfternoon ->
                if (affectedSessions.count { it.second == Session.AFTERNOON } > maxAfternoon) errors += "GV $teacherName chỉ được dạy tối đa $maxAfternoon buổi chiều/tuần."
            }
            rule.maxPeriodsPerSession?.let { maxPeriods ->
                val high = affectedTeachingSlots.groupBy { it.first to it.second }
                    .any { (_, slots) -> slots.map { it.third }.distinct().size > maxPeriods }
                if (high) errors += "GV $teacherName chỉ được dạy tối đa $maxPeriods tiết/buổi."
            }
            if (rule.oneSessionPerDay) {
                val multipleSessionDays = affectedSessions.groupBy { it.first }
                    .any { (_, values) -> values.map { it.second }.distinct().size > 1 }
                if (multipleSessionDays) errors += "GV $teacherName chỉ được dạy 1 ca/ngày."
            }
        }

        val classIds = affectedAssignments.mapTo(HashSet()) { it.classId }
        project.subjectGroups.forEach { group ->
            val rule = project.subjectGroupRules.firstOrNull { it.groupId == group.id } ?: return@forEach
            classIds.forEach { classId ->
                if (rule.classIds.isNotEmpty() && classId !in rule.classIds) return@forEach
                val classPlacements = proposed.mapNotNull { placement ->
                    val assignment = assignmentsById[placement.assignmentId] ?: return@mapNotNull null
                    placement.takeIf { assignment.classId == classId && assignment.subjectId in group.subjectIds }
                        ?.let { assignment to it }
                }
                // Unlike the teacher check, this limit counts placements, so two placements in one
                // period count as two.
                classPlacements.groupBy { it.second.dayOfWeek to it.second.session }.forEach { (_, placements) ->
                    rule.maxPeriodsPerSession?.let { maxPeriods ->
                        if (placements.size > maxPeriods) {
                            errors += "Lớp ${validateAdvancedConstraintsClassCode(project, classId)}: nhóm ${group.name} chỉ được tối đa $maxPeriods tiết/buổi."
                        }
                    }
                    rule.maxDistinctSubjectsPerSession?.let { maxDistinct ->
                        if (placements.map { it.first.subjectId }.distinct().size > maxDistinct) {
                            errors += "Lớp ${validateAdvancedConstraintsClassCode(project, classId)}: nhóm ${group.name} chỉ được tối đa $maxDistinct môn khác nhau/buổi."
                        }
                    }
                }
            }
        }
        return errors.toList()
    }
}
