package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.SubjectSessionMode
import com.evvilor.tuantkb.domain.effectiveMaxPeriodsPerSession
import com.evvilor.tuantkb.domain.effectiveSubjectSessionRule
import com.evvilor.tuantkb.domain.timetableName
import com.evvilor.tuantkb.domain.subjectClassRule
import com.evvilor.tuantkb.domain.subjectConsecutiveRule
import com.evvilor.tuantkb.domain.teacherLoadRule

// This file shows part of the class AppController. This part builds the list of
// bottleneck relief options offered for an unplaced timetable. The members below are
// declared in other parts of the class:
//   val project: SchoolProject
//   private val appliedBottleneckReliefIds: Set<String>
//   private fun slotMatchesAssignment(assignment: TeachingAssignment, slot: TeacherUnavailableSlot): Boolean
//   private fun slotBlocksAssignment(sessionRule: SubjectSessionRule, controller: AppController, assignment: TeachingAssignment, slot: TeacherUnavailableSlot): Boolean
class AppController {

    /**
     * Returns nothing during optimization runs or when every period was placed. Otherwise it
     * returns at most 20 options, deduplicated by id, with the lowest impact first.
     */
    fun bottleneckReliefOptions(completion: SolveCompletionInfo): List<BottleneckReliefOption> {
        if (completion.optimization || completion.unplacedPeriods == 0) return emptyList()

        val options = mutableListOf<BottleneckReliefOption>()
        // Conflicts that can be resolved by moving already placed periods around.
        val smartRepairCauseKeys = setOf(
            "class_conflict",
            "teacher_conflict",
            "room_conflict"
        )

        fun isSmartRepairCauseKey(key: String): Boolean = key in smartRepairCauseKeys

        val hasSmartRepair = completion.diagnostics.any { diagnostic ->
            diagnostic.causes.any { cause -> isSmartRepairCauseKey(cause.key) }
        }
        // SMART_REPAIR is withheld once it is in appliedBottleneckReliefIds. This check does not
        // depend on canAutoApply, unlike the filter at the end.
        if (hasSmartRepair && "SMART_REPAIR" !in appliedBottleneckReliefIds) {
            options += BottleneckReliefOption(
                id = "SMART_REPAIR",
                title = "Tự hoán đổi các tiết đang chiếm chỗ",
                detail = "Giữ nguyên toàn bộ ràng buộc; TuanTKB thử dịch chuyển dây chuyền các tiết đang xếp để tạo chỗ cho tiết còn thiếu.",
                impact = BottleneckImpact.VERY_LOW,
                kind = "smart_repair"
            )
        }

        completion.diagnostics.forEach { diagnostic ->
            val assignment = project.assignments.firstOrNull { it.id == diagnostic.assignmentId } ?: return@forEach
            val subject = project.subjects.firstOrNull { it.id == assignment.subjectId }
            val subjectCode = subject?.code ?: diagnostic.subjectCode
            val schoolClass = project.classes.firstOrNull { it.id == assignment.classId }
            val classCode = schoolClass?.code ?: diagnostic.classCode
            val consecutiveRule = project.subjectConsecutiveRule(assignment.subjectId, assignment.classId)
            if (consecutiveRule.doublePeriodsPerWeek > 0) {
                val previous = consecutiveRule.doublePeriodsPerWeek
                // Each option removes one block. For example, 2 blocks gives "2 → 1", and 1 block
                // gives 0, which switches the title to dropping the requirement entirely.
                val next = (previous - 1).coerceAtLeast(0)
                options += BottleneckReliefOption(
                    id = "BLOCK:${assignment.id}:$previous:$next",
                    title = if (next == 0) {
                        "Bỏ yêu cầu block ${consecutiveRule.blockLength} tiết liền của $subjectCode lớp $classCode"
                    } else {
                        "Giảm số block ${consecutiveRule.blockLength} tiết liền của $subjectCode lớp $classCode: $previous → $next"
                    },
                    detail = "Chỉ thực hiện khi người dùng xác nhận. Đây là phương án cuối khi TuanTKB không thể khôi phục đủ block bằng cách đổi vị trí.",
                    impact = BottleneckImpact.MEDIUM,
                    assignmentId = assignment.id,
                    kind = "consecutive_block"
                )
            }

            diagnostic.causes.forEach { cause ->
                when (cause.key) {
                    "room_unavailable" -> options += BottleneckReliefOption(
                        id = "MANUAL:${cause.key}:${assignment.id}",
                        title = "Xem lại thời gian phòng không sử dụng",
                        detail = "Đây là ràng buộc cứng đã được khai báo chủ động. TuanTKB chỉ cảnh báo, không tự xóa.",
                        impact = BottleneckImpact.MANUAL,
                        assignmentId = assignment.id,
                        kind = cause.key
                    )
                    "subject_unavailable" -> options += BottleneckReliefOption(
                        id = "MANUAL:${cause.key}:${assignment.id}",
                        title = "Xem lại thời gian cấm của môn",
                        detail = "Đây là ràng buộc cứng đã được khai báo chủ động. TuanTKB chỉ cảnh báo, không tự xóa.",
                        impact = BottleneckImpact.MANUAL,
                        assignmentId = assignment.id,
                        kind = cause.key
                    )
                    "fixed_conflict" -> options += BottleneckReliefOption(
                        id = "MANUAL:${cause.key}:${assignment.id}",
                        title = "Xem lại tiết cố định",
                        detail = "Đây là ràng buộc cứng đã được khai báo chủ động. TuanTKB chỉ cảnh báo, không tự xóa.",
                        impact = BottleneckImpact.MANUAL,
                        assignmentId = assignment.id,
                        kind = cause.key
                    )
                    "subject_group_distinct", "subject_group_periods" -> {
                        // A subject can belong to several groups, so one cause may produce one
                        // option per matching group.
                        val groups = project.subjectGroups.filter { assignment.subjectId in it.subjectIds }
                        groups.forEach { group ->
                            val rule = project.subjectGroupRules.firstOrNull { it.groupId == group.id } ?: return@forEach
                            // A rule with no class ids applies to every class.
                            val applies = rule.classIds.isEmpty() || assignment.classId in rule.classIds
                            if (!applies) return@forEach
                            // A null limit means the group has no such limit, so nothing is
                            // offered. The id does not include the assignment, so several
                            // assignments hitting the same group limit collapse into one option at
                            // the end.
                            val oldValue = if (cause.key == "subject_group_periods") rule.maxPeriodsPerSession else rule.maxDistinctSubjectsPerSession
                            if (oldValue != null) {
                                options += BottleneckReliefOption(
                                    id = "GROUP:${cause.key}:${group.id}:$oldValue:${oldValue + 1}",
                                    title = "Nới giới hạn nhóm môn ${group.name} thêm 1",
                                    detail = "Tăng đúng giới hạn nhóm đang chặn lớp $classCode.",
                                    impact = BottleneckImpact.MEDIUM,
                                    assignmentId = assignment.id,
                                    kind = cause.key,
                                    group.id
                                )
                            }
                        }
                    }
                    "subject_morning_weekly_limit", "subject_afternoon_weekly_limit" -> {
                        val rule = project.subjectClassRule(assignment.subjectId, assignment.classId)
                        val oldValue = if (cause.key == "subject_morning_weekly_limit") rule.maxMorningPeriodsPerWeek else rule.maxAfternoonPeriodsPerWeek
                        // This is offered only while the weekly morning or afternoon limit is
                        // below the assignment's weekly periods. For example, a limit of 3 with 4
                        // periods per week offers 3 → 4. At 4, nothing is offered.
                        if (oldValue != null && oldValue < assignment.periodsPerWeek) {
                            val label = if (cause.key == "subject_morning_weekly_limit") "sáng" else "chiều"
                            options += BottleneckReliefOption(
                                id = "WEEKLY:${cause.key}:${assignment.id}:$oldValue:${oldValue + 1}",
                                title = "Tăng giới hạn tiết $label/tuần của $subjectCode lớp $classCode: $oldValue → ${oldValue + 1}",
                                detail = "Nới một đơn vị cho đúng môn/lớp đang thiếu vị trí.",
                                impact = BottleneckImpact.LOW,
                                assignmentId = assignment.id,
                                kind = cause.key
                            )
                        }
                    }
                    "class_unavailable" -> Unit
                    "alternate_days" -> options += BottleneckReliefOption(
                        id = "ALT:${assignment.id}",
                        title = "Cho phép $subjectCode lớp $classCode học ở hai ngày liền nhau",
                        detail = "Tắt riêng quy tắc học cách ngày của môn/lớp này.",
                        impact = BottleneckImpact.MEDIUM,
                        assignmentId = assignment.id,
                        kind = cause.key
                    )
                    "teacher_unavailable" -> {
                        // At most three blocking slots are offered per cause, in the order of
                        // project.teacherUnavailableSlots. The id is the slot id, so a slot
                        // blocking several assignments appears only once.
                        val sessionRule = project.effectiveSubjectSessionRule(assignment)
                        project.teacherUnavailableSlots
                            .asSequence()
                            .filter { slotMatchesAssignment(assignment, it) }
                            .filter { slotBlocksAssignment(sessionRule, this, assignment, it) }
                            .take(3)
                            .forEach { slot ->
                                val teacher = project.teachers.firstOrNull { it.id == slot.teacherId }
                                // Falls back to the generic label "GV" when the slot's teacher is
                                // not in the project.
                                val teacherName = teacher?.timetableName ?: "GV"
                                // Any session other than MORNING is labelled as afternoon.
                                val session = if (slot.session == Session.MORNING) "sáng" else "chiều"
                                options += BottleneckReliefOption(
                                    id = "TEACHER_OFF:${slot.id}",
                                    title = "Cho phép $teacherName dạy ngoại lệ: Thứ ${slot.dayOfWeek} tiết ${slot.period} $session",
                                    detail = "Chỉ gỡ đúng ô nghỉ cá nhân này của giáo viên. Lịch nghỉ của lớp và các ràng buộc nhà trường vẫn giữ nguyên.",
                                    impact = BottleneckImpact.MEDIUM,
                                    assignmentId = assignment.id,
                                    kind = "teacher_unavailable",
                                    slot.id,
                                    true
                                )
                            }
                    }
                    "subject_one_session" -> options += BottleneckReliefOption(
                        id = "ONE_SESSION:${assignment.id}",
                        title = "Cho phép $subjectCode lớp $classCode học cả hai ca trong cùng ngày",
                        detail = "Tắt riêng giới hạn chỉ học 1 buổi/ngày của môn/lớp này.",
                        impact = BottleneckImpact.MEDIUM,
                        assignmentId = assignment.id,
                        kind = cause.key
                    )
                    "max_session" -> {
                        val oldValue = project.effectiveMaxPeriodsPerSession(assignment)
                        // The ceiling is the longer of the two sessions, and at least 1. For
                        // example, 5 morning and 4 afternoon periods give 5. A limit of 4 offers 4
                        // → 5, while a limit of 5 offers nothing.
                        val maxAvailable = maxOf(project.schedule.morningPeriods, project.schedule.afternoonPeriods).coerceAtLeast(1)
                        if (oldValue < maxAvailable) {
                            options += BottleneckReliefOption(
                                id = "MAX_SESSION:${assignment.id}:$oldValue:${oldValue + 1}",
                                title = "Tăng tối đa tiết/buổi của $subjectCode lớp $classCode: $oldValue → ${oldValue + 1}",
                                detail = "Nới đúng 1 tiết trong một buổi, không thay đổi buổi học hay lịch nghỉ.",
                                impact = BottleneckImpact.LOW,
                                assignmentId = assignment.id,
                                kind = cause.key
                            )
                        }
                    }
                    "subject_session" -> {
                        val mode = project.effectiveSubjectSessionRule(assignment).mode
                        // No option is given when the mode is already BOTH or is FIXED.
                        if (mode != SubjectSessionMode.BOTH && mode != SubjectSessionMode.FIXED) {
                            options += BottleneckReliefOption(
                                id = "SESSION:${assignment.id}",
                                title = "Cho $subjectCode lớp $classCode học cả sáng và chiều",
                                detail = "Chỉ nới buổi học của đúng môn/lớp đang kẹt; các lớp khác giữ nguyên.",
                                impact = BottleneckImpact.LOW,
                                assignmentId = assignment.id,
                                kind = cause.key
                            )
                        }
                    }
                    "teacher_max_sessions", "teacher_afternoon_limit", "teacher_max_periods",
                    "teacher_morning_limit", "teacher_max_days", "teacher_one_session" -> {
                        // Each teacher on the assignment is checked separately. Ids not found
                        // among project.teachers are skipped.
                        assignment.teacherIds.forEach { teacherId ->
                            val teacher = project.teachers.firstOrNull { it.id == teacherId } ?: return@forEach
                            val teacherRule = project.teacherLoadRule(teacherId)
                            // For teacher_one_session the flag is encoded as 1 or 0 so it can go
                            // into the id like the numeric limits.
                            val oldValue = when (cause.key) {
                                "teacher_max_sessions" -> teacherRule.maxSessionsPerWeek
                                "teacher_morning_limit" -> teacherRule.maxMorningSessionsPerWeek
                                "teacher_afternoon_limit" -> teacherRule.maxAfternoonSessionsPerWeek
                                "teacher_max_days" -> teacherRule.maxTeachingDaysPerWeek
                                "teacher_max_periods" -> teacherRule.maxPeriodsPerSession
                                else -> if (teacherRule.oneSessionPerDay) 1 else 0
                            }
                            // A null limit is never suggested. The weekly sessions cap is teaching
                            // days times 2 when there is an afternoon session, else times 1. For
                            // example, 5 days with afternoons gives 10, so a limit of 9 is offered
                            // and 10 is not. teacher_one_session is offered only while the flag is
                            // on.
                            val canSuggest = when (cause.key) {
                                "teacher_max_sessions" -> teacherRule.maxSessionsPerWeek?.let { it < project.schedule.teachingDays.size * if (project.schedule.hasAfternoonSession) 2 else 1 } == true
                                "teacher_morning_limit" -> teacherRule.maxMorningSessionsPerWeek?.let { it < project.schedule.teachingDays.size } == true
                                "teacher_afternoon_limit" -> teacherRule.maxAfternoonSessionsPerWeek?.let { it < project.schedule.teachingDays.size } == true
                                "teacher_max_days" -> teacherRule.maxTeachingDaysPerWeek?.let { it < project.schedule.teachingDays.size } == true
                                "teacher_max_periods" -> teacherRule.maxPeriodsPerSession?.let { it < maxOf(project.schedule.morningPeriods, project.schedule.afternoonPeriods) } == true
                                "teacher_one_session" -> teacherRule.oneSessionPerDay
                                else -> false
                            }
                            if (!canSuggest) return@forEach
                            val title = when (cause.key) {
                                "teacher_max_sessions" -> "Tăng số buổi dạy tối đa của ${teacher.timetableName} thêm 1 buổi"
                                "teacher_morning_limit" -> "Tăng số buổi sáng tối đa của ${teacher.timetableName} thêm 1"
                                "teacher_afternoon_limit" -> "Tăng số buổi chiều tối đa của ${teacher.timetableName} thêm 1"
                                "teacher_max_days" -> "Tăng số ngày dạy tối đa của ${teacher.timetableName} thêm 1 ngày"
                                "teacher_max_periods" -> "Tăng số tiết/buổi tối đa của ${teacher.timetableName} thêm 1"
                                else -> "Cho ${teacher.timetableName} dạy cả sáng và chiều trong một ngày"
                            }
                            // The id holds teacher, cause and old value, with -1 standing for a
                            // null limit, but no assignment. Assignments blocked by the same
                            // teacher limit therefore merge into one option, keeping the first
                            // assignmentId.
                            options += BottleneckReliefOption(
                                id = "TEACHER:${cause.key}:$teacherId:${oldValue ?: -1}",
                                title = title,
                                detail = "Chỉ nới ràng buộc tải dạy của giáo viên đang gây nút thắt.",
                                impact = BottleneckImpact.MEDIUM,
                                assignmentId = assignment.id,
                                kind = cause.key,
                                teacherId
                            )
                        }
                    }
                    else -> Unit
                }
            }
        }

        // distinctBy keeps the first option for each id, so earlier diagnostics win.
        // Already-applied ids are dropped only for options that can auto-apply, so manual warnings
        // stay listed. Ties in impact are ordered by title.
        return options
            .distinctBy { it.id }
            .filterNot { it.canAutoApply && it.id in appliedBottleneckReliefIds }
            .sortedWith(compareBy<BottleneckReliefOption> { impactRank(it.impact) }.thenBy { it.title })
            .take(20)
    }
}
