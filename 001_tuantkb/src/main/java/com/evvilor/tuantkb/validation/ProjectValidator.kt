/*
 * Checks a school timetabling project and returns its problems as a list of ValidationIssue
 * values, each marked ERROR, WARNING or INFO. validate runs a fixed sequence of checks that all
 * append to one local list. The sequence covers campus checks, placements outside the current
 * schedule, missing basics, duplicate codes and names, load and capacity bounds, feasibility
 * results, rule consistency, fixed-placement conflicts and a final weekly-capacity pass.
 * canSchedule reruns validate and passes only when no ERROR is present, so warnings and info never
 * block scheduling. The object keeps no state between calls. The private helpers validSlot and
 * availableSlots read only the schedule and the unavailability lists of the project passed in.
 */
package com.evvilor.tuantkb.validation

import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.Room
import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.Subject
import com.evvilor.tuantkb.domain.SubjectSessionMode
import com.evvilor.tuantkb.domain.SubjectSessionRule
import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.ValidationIssue
import com.evvilor.tuantkb.domain.combinedGroupForAssignment
import com.evvilor.tuantkb.domain.effectiveMaxPeriodsPerSession
import com.evvilor.tuantkb.domain.effectiveSubjectSessionRule
import com.evvilor.tuantkb.domain.subjectClassRule
import com.evvilor.tuantkb.domain.subjectConsecutiveRule
import com.evvilor.tuantkb.domain.subjectSessionRule
import com.evvilor.tuantkb.domain.subjectUnavailableAt
import com.evvilor.tuantkb.domain.teacherExactKey
import com.evvilor.tuantkb.domain.timetableName
import com.evvilor.tuantkb.solver.TeacherFeasibilityAnalyzer

/**
 * Has no fields, so every result depends only on the project argument and the helpers it calls.
 */
object ProjectValidator {
    /**
     * Issues come out in the order the checks run, and nothing is deduplicated, so one defect can
     * produce several issues. For example, a class with more periods than slots and no declared
     * off slots fails both the free-slot check and the weekly-capacity check near the end.
     */
    fun validate(project: SchoolProject): List<ValidationIssue> {
        val issues = mutableListOf<ValidationIssue>()

        // Campus issues are added first and are not inspected again here. Their severities still
        // count toward canSchedule.
        issues += CampusValidator.validate(project)

        // Các tiết đã xếp nhưng nằm ngoài cấu hình lịch hiện tại.
        val outsidePlacements = project.placements.count {
            // A placement counts when the schedule's allowsSlot rejects its day, session and
            // period. This is only a WARNING, so canSchedule can still pass. The message asks for
            // a full re-schedule instead of continuing or optimizing the old timetable.
            !project.schedule.allowsSlot(it.dayOfWeek, it.session, it.period)
        }
        if (outsidePlacements > 0) {
            issues += ValidationIssue(
                "TKB cũ nằm ngoài lịch học",
                "Có $outsidePlacements tiết ngoài cấu hình hiện tại. Không dùng Xếp tiếp hoặc Tối ưu; cần Xếp lại từ đầu sau khi sao lưu.",
                IssueSeverity.WARNING,
            )
        }

        // isBlank treats a name of only spaces as missing. Each empty core list below is its own
        // ERROR, so an empty project gets five errors here.
        if (project.school.name.isBlank()) issues += ValidationIssue("Thiếu tên trường", "Hãy nhập tên trường ở bước 1.", IssueSeverity.ERROR)
        if (project.classes.isEmpty()) issues += ValidationIssue("Chưa có lớp học", "Cần ít nhất một lớp để lập TKB.", IssueSeverity.ERROR)
        if (project.teachers.isEmpty()) issues += ValidationIssue("Chưa có giáo viên", "Nhập hoặc import danh sách giáo viên.", IssueSeverity.ERROR)
        if (project.subjects.isEmpty()) issues += ValidationIssue("Chưa có môn học", "Cần danh mục môn học trước khi phân công.", IssueSeverity.ERROR)
        if (project.assignments.isEmpty()) issues += ValidationIssue("Chưa có phân công", "Import hoặc nhập bảng phân công giảng dạy.", IssueSeverity.ERROR)

        // The pattern for the duplicate checks is: group by a key, keep groups with more than one
        // row, and add one issue per group that lists its members. normalize trims and lowercases,
        // so "GV01" and " gv01 " collide.
        project.teachers.groupBy { it.code.normalize() }.filterValues { it.size > 1 }.forEach { (_, rows) ->
            issues += ValidationIssue("Trùng mã giáo viên", rows.joinToString { it.fullName }, IssueSeverity.ERROR)
        }
        // Short timetable names are keyed through teacherExactKey rather than normalize. Unlike
        // the full-name check below, blank keys are not filtered out here.
        project.teachers.groupBy { teacherExactKey(it.timetableName) }.filterValues { it.size > 1 }.forEach { (_, rows) ->
            issues += ValidationIssue("Trùng tên viết tắt giáo viên", rows.joinToString { it.fullName }, IssueSeverity.ERROR)
        }
        // Rows with blank full names are skipped by filterKeys. The message lists the timetable
        // names, because the full names being reported are the same.
        project.teachers.groupBy { teacherExactKey(it.fullName) }.filterKeys { it.isNotBlank() }.filterValues { it.size > 1 }.forEach { (_, rows) ->
            issues += ValidationIssue("Trùng họ và tên giáo viên", rows.joinToString { it.timetableName }, IssueSeverity.ERROR)
        }
        // For class, subject and room duplicates, a code clash lists the display names and a name
        // clash lists the codes. This way each issue shows the field that still tells the rows
        // apart.
        project.classes.groupBy { it.code.normalize() }.filterValues { it.size > 1 }.forEach { (_, rows) ->
            issues += ValidationIssue("Trùng mã lớp", rows.joinToString { it.displayName }, IssueSeverity.ERROR)
        }
        // Blank display names are excluded, so several unnamed classes are not reported as
        // duplicates of each other.
        project.classes.groupBy { it.displayName.normalize() }.filterKeys { it.isNotBlank() }.filterValues { it.size > 1 }.forEach { (_, rows) ->
            issues += ValidationIssue("Trùng tên lớp", rows.joinToString { it.code }, IssueSeverity.ERROR)
        }
        project.subjects.groupBy { it.code.normalize() }.filterValues { it.size > 1 }.forEach { (_, rows) ->
            issues += ValidationIssue("Trùng mã môn", rows.joinToString { it.name }, IssueSeverity.ERROR)
        }
        project.subjects.groupBy { it.name.normalize() }.filterKeys { it.isNotBlank() }.filterValues { it.size > 1 }.forEach { (_, rows) ->
            issues += ValidationIssue("Trùng tên môn", rows.joinToString { it.code }, IssueSeverity.ERROR)
        }
        // Room codes are grouped without a blank filter, while room names below are filtered, the
        // same split used for classes and subjects.
        project.rooms.groupBy { it.code.normalize() }.filterValues { it.size > 1 }.forEach { (_, rows) ->
            issues += ValidationIssue("Trùng mã phòng", rows.joinToString { it.name }, IssueSeverity.ERROR)
        }
        project.rooms.groupBy { it.name.normalize() }.filterKeys { it.isNotBlank() }.filterValues { it.size > 1 }.forEach { (_, rows) ->
            issues += ValidationIssue("Trùng tên phòng", rows.joinToString { it.code }, IssueSeverity.ERROR)
        }

        // The id sets make the later reference checks single lookups instead of list scans.
        val classIds = project.classes.map { it.id }.toSet()
        val subjectIds = project.subjects.map { it.id }.toSet()
        val teacherIds = project.teachers.map { it.id }.toSet()
        val roomIds = project.rooms.map { it.id }.toSet()
        // associateBy keeps the last assignment for a repeated id. Every later lookup by id sees
        // only that row.
        val assignmentsById = project.assignments.associateBy { it.id }

        // At most one session rule per subject. If the subject no longer exists, the message falls
        // back to the raw subjectId.
        project.subjectSessionRules.groupBy { it.subjectId }.filterValues { it.size > 1 }.forEach { (subjectId, _) ->
            val subjectName = project.subjects.firstOrNull { it.id == subjectId }?.code ?: subjectId
            issues += ValidationIssue("Trùng quy tắc buổi học", "Môn $subjectName có nhiều hơn một quy tắc.", IssueSeverity.ERROR)
        }
        // At most one load rule per teacher, reported with the timetable name or the raw id.
        project.teacherLoadRules.groupBy { it.teacherId }.filterValues { it.size > 1 }.forEach { (teacherId, _) ->
            val teacherName = project.teachers.firstOrNull { it.id == teacherId }?.timetableName ?: teacherId
            issues += ValidationIssue("Trùng ràng buộc giáo viên", "Giáo viên $teacherName có nhiều hơn một bộ giới hạn tải dạy.", IssueSeverity.ERROR)
        }

        // The number of teaching days. It bounds days per week and also the morning and afternoon
        // session counts, since each day has at most one of each.
        val maxTeaching = project.schedule.teachingDays.size
        // Despite the name, this is the longest active session, at least 1. Example: morning 5 and
        // afternoon 4 with afternoon on gives 5. With afternoon off and morning 0, it gives 1.
        val maxSessionPeriodsPerDay = maxOf(
            project.schedule.morningPeriods,
            if (project.schedule.hasAfternoonSession) project.schedule.afternoonPeriods else 0,
        ).coerceAtLeast(1)
        // Active sessions per week. Example: 6 teaching days gives 12 with afternoon on and 6 with
        // it off.
        val maxSessions = maxTeaching * if (project.schedule.hasAfternoonSession) 2 else 1
        // Giới hạn theo cấu hình lưu trữ, kể cả khi buổi chiều đang tắt.
        val configuredSessionPeriodsPerDay = maxOf(project.schedule.morningPeriods, project.schedule.afternoonPeriods).coerceAtLeast(1)
        // Always two sessions per day. With 6 days, a stored maxSessionsPerWeek of 10 stays valid
        // even while afternoon is off. The capacity check below still uses the active maxSessions.
        val configuredSessionsPerWeek = maxTeaching * 2

        // Each load rule goes through an orphan check, a range check on every limit, and an
        // upper-bound capacity check.
        project.teacherLoadRules.forEach { rule ->
            val teacher = project.teachers.firstOrNull { it.id == rule.teacherId }
            if (teacher == null) {
                issues += ValidationIssue("Ràng buộc giáo viên mất liên kết", "Có giới hạn tải dạy trỏ tới giáo viên không còn tồn tại.", IssueSeverity.ERROR)
                // Without a teacher there is no name for the messages, so the other checks for
                // this rule are skipped.
                return@forEach
            }
            // A null limit means no limit and adds nothing. A set limit outside 1..bound adds a
            // label, so 0 is invalid too. Example with 6 teaching days: maxTeachingDaysPerWeek 7
            // adds "số ngày=7", and all bad fields go into a single issue.
            val invalidFields = listOfNotNull(
                rule.maxTeachingDaysPerWeek?.takeIf { it !in 1..maxTeaching }?.let { "số ngày=$it" },
                rule.maxSessionsPerWeek?.takeIf { it !in 1..configuredSessionsPerWeek }?.let { "số buổi=$it" },
                rule.maxPeriodsPerSession?.takeIf { it !in 1..configuredSessionPeriodsPerDay }?.let { "tiết/buổi=$it" },
                rule.maxMorningSessionsPerWeek?.takeIf { it !in 1..maxTeaching }?.let { "buổi sáng=$it" },
                rule.maxAfternoonSessionsPerWeek?.takeIf { it !in 1..maxTeaching }?.let { "buổi chiều=$it" },
            )
            if (invalidFields.isNotEmpty()) {
                issues += ValidationIssue(
                    "Giới hạn giáo viên không hợp lệ",
                    "${teacher.timetableName}: ${invalidFields.joinToString()} vượt cấu hình tuần học.",
                    IssueSeverity.ERROR,
                )
            }

            // Collects the ids in every combined group, not only this teacher's. Grouped rows are
            // left out of the plain sum below and counted once per group instead.
            val groupedIdsForTeacher = project.combinedLessonGroups
                .flatMap { group -> group.assignmentIds }
                .toHashSet()
            // Sums the weekly periods of ungrouped assignments that list this teacher, including
            // co-taught rows that also list others.
            val mandatoryForTeacher = project.assignments
                .filter { it.teacherIds.contains(rule.teacherId) && it.id !in groupedIdsForTeacher }
                .sumOf { it.periodsPerWeek }
            // Mỗi nhóm ghép chỉ tính số tiết một lần.
            val combinedForTeacher = project.combinedLessonGroups.sumOf { group ->
                val groupAssignments = group.assignmentIds.mapNotNull { assignmentsById[it] }
                // A group counts when any of its resolved members lists the teacher. It adds the
                // first member's periods, because members are taught together. Example: a group of
                // 3 classes at 2 periods each adds 2, not 6. Ids missing from the project are
                // dropped, and an empty group adds 0.
                if (groupAssignments.any { it.teacherIds.contains(rule.teacherId) }) {
                    groupAssignments.firstOrNull()?.periodsPerWeek ?: 0
                } else {
                    0
                }
            }
            // Total weekly periods the teacher must teach under the counting rules above.
            val requiredForTeacher = mandatoryForTeacher + combinedForTeacher
            // The rule's per-session limit, capped by the longest active session. A null limit
            // falls back to that session length.
            val perSessionCapacity = minOf(
                rule.maxPeriodsPerSession ?: maxSessionPeriodsPerDay,
                maxSessionPeriodsPerDay,
            )
            // The tightest of five session-count bounds. Example with 6 days, afternoon on,
            // maxTeachingDaysPerWeek 4, maxMorningSessionsPerWeek 3 and no other limits: the
            // bounds are 12, 12, 4×2=8, 3+6=9 and 12, so the result is 8. With oneSessionPerDay,
            // the day bound drops to 4 and the last bound becomes 6.
            val sessionCountCapacity = minOf(
                rule.maxSessionsPerWeek ?: maxSessions,
                maxSessions,
                (rule.maxTeachingDaysPerWeek ?: maxTeaching) * if (project.schedule.hasAfternoonSession && !rule.oneSessionPerDay) 2 else 1,
                (rule.maxMorningSessionsPerWeek ?: maxTeaching) +
                    if (project.schedule.hasAfternoonSession) (rule.maxAfternoonSessionsPerWeek ?: maxTeaching) else 0,
                if (rule.oneSessionPerDay) maxTeaching else maxSessions,
            )
            // An upper bound that ignores off slots and class timetables. Example: 5 × 8 = 40, so
            // a teacher with 42 periods is flagged. Passing this check does not mean the teacher
            // can be scheduled.
            val capacity = perSessionCapacity * sessionCountCapacity
            if (requiredForTeacher > capacity) {
                issues += ValidationIssue(
                    "Ràng buộc giáo viên quá chặt",
                    "${teacher.timetableName} có $requiredForTeacher tiết/tuần nhưng các giới hạn hiện tại chỉ chứa tối đa $capacity tiết.",
                    IssueSeverity.ERROR,
                )
            }
        }

        // The when adds at most one issue per teacher, taking the first matching case in this
        // order: shortage even with off-time relaxed (ERROR), shortage caused by off-time
        // (WARNING), saturation (WARNING or INFO). Teachers with no required periods, or unknown
        // ids, are skipped.
        TeacherFeasibilityAnalyzer.analyzeAll(project).forEach { analysis ->
            if (analysis.requiredPeriods <= 0) return@forEach
            val teacher = project.teachers.firstOrNull { it.id == analysis.teacherId } ?: return@forEach
            when {
                // Kể cả khi bỏ qua giờ nghỉ của giáo viên, lớp/môn/phòng vẫn không đủ ô.
                analysis.relaxedTeacherOffMatchedPeriods < analysis.requiredPeriods -> {
                    issues += ValidationIssue(
                        "Lịch lớp không đủ khớp cho giáo viên",
                        "${teacher.timetableName} có ${analysis.requiredPeriods} tiết nhưng ngay cả " +
                            "khi bỏ qua giờ nghỉ cá nhân, maximum matching chỉ ghép được " +
                            "${analysis.relaxedTeacherOffMatchedPeriods} tiết vào các ô mà " +
                            "lớp/môn/phòng cho phép. Đây là nút thắt cứng cần xem lại phân công " +
                            "hoặc lịch học của lớp.",
                        IssueSeverity.ERROR,
                    )
                }
                // Chỉ giờ nghỉ cá nhân của giáo viên làm thiếu ô.
                analysis.strictMatchedPeriods < analysis.requiredPeriods -> {
                    issues += ValidationIssue(
                        "Giờ nghỉ giáo viên đang bó hẹp TKB",
                        "${teacher.timetableName} có ${analysis.requiredPeriods} tiết; với các ô nghỉ hiện tại chỉ ghép chắc chắn được " +
                            "${analysis.strictMatchedPeriods} tiết, nhưng nếu cho phép ngoại lệ giờ nghỉ thì có thể ghép đủ. " +
                            "TuanTKB sẽ giữ giờ nghỉ này khi xếp tự động và chỉ xin phép nới khi thật sự cần.",
                        IssueSeverity.WARNING,
                    )
                }
                // Only reached when strict matching already covers every required period.
                analysis.isSaturated -> {
                    // The ratio is truncated to a whole percent and clamped at 0. Example: 0.934
                    // shows as 93. The severity cut-off uses the raw ratio: 0.90 gives a WARNING
                    // and 0.89 gives INFO.
                    val percent = (analysis.loadRatio * 100.0).toInt().coerceAtLeast(0)
                    issues += ValidationIssue(
                        "Giáo viên gần bão hòa lịch",
                        "${teacher.timetableName}: ${analysis.requiredPeriods}/${analysis.personalCapacityStrict} tiết khả dụng (~$percent%). " +
                            "TuanTKB sẽ ưu tiên xếp sớm và dùng repair toàn lịch giáo viên này khi bị kẹt.",
                        if (analysis.loadRatio >= 0.90) IssueSeverity.WARNING else IssueSeverity.INFO,
                    )
                }
            }
        }

        // Một môn-lớp có thể được tách thành nhiều dòng phân công cho nhiều giáo viên. Các dòng
        // này vẫn thuộc cùng một môn trong lớp nên tổng tiết không được vượt quota buổi học.
        project.assignments.groupBy { it.classId to it.subjectId }.forEach { (classSubject, rows) ->
            val classItem = project.classes.firstOrNull { it.id == classSubject.first } ?: return@forEach
            // Rows with an unknown class or subject are skipped here. The per-assignment reference
            // check further down reports them.
            val subject = project.subjects.firstOrNull { it.id == classSubject.second } ?: return@forEach
            // The sum covers every row of the class-subject pair, so splitting a subject between
            // teachers does not raise its capacity. A non-positive total is skipped. Non-positive
            // rows are reported later.
            val neededForClass = rows.sumOf { it.periodsPerWeek }
            if (neededForClass <= 0) return@forEach

            // Only the first row's session rule and subject bans decide the candidate sessions.
            // The other rows of the pair do not change them.
            val representative = rows.first()
            val modeRule = project.effectiveSubjectSessionRule(representative)
            val classRule = project.subjectClassRule(classSubject.second, classSubject.first)
            // Per-session cap: the class rule wins, otherwise the smallest limit among the rows.
            // Example: rows with limits 2 and 3 and no class rule give 2.
            val maxPeriodsPerSession = classRule.maxPeriodsPerSession
                ?: rows.minOfOrNull { it.maxPeriodsPerSession }
                ?: maxSessionPeriodsPerDay

            // Đếm các buổi môn được phép học mà lớp còn ít nhất một ô không bị nghỉ/cấm môn.
            val candidateSessions = project.schedule.teachingDays.flatMap { day ->
                buildList {
                    // FIXED is treated like BOTH here: either session can host periods, whatever
                    // the morning/afternoon split. Afternoon sessions are only added while the
                    // afternoon is enabled.
                    if (modeRule.mode == SubjectSessionMode.MORNING_ONLY ||
                        modeRule.mode == SubjectSessionMode.BOTH ||
                        modeRule.mode == SubjectSessionMode.FIXED
                    ) add(day to Session.MORNING)
                    if (project.schedule.hasAfternoonSession &&
                        (
                            modeRule.mode == SubjectSessionMode.AFTERNOON_ONLY ||
                                modeRule.mode == SubjectSessionMode.BOTH ||
                                modeRule.mode == SubjectSessionMode.FIXED
                        )
                    ) add(day to Session.AFTERNOON)
                }
            }.filter { (day, session) ->
                val periods = if (session == Session.MORNING) project.schedule.morningPeriods else project.schedule.afternoonPeriods
                (1..periods).any { period ->
                    project.classUnavailableSlots.none {
                        // A session stays if at least one period is free of both class off-time
                        // and subject bans. Example: a class off for all 5 Monday morning periods
                        // loses Monday morning. One free period keeps the whole session, even
                        // though the cap may ask for more.
                        it.classId == classSubject.first && it.dayOfWeek == day && it.session == session && it.period == period
                    } && !project.subjectUnavailableAt(representative, day, session, period)
                }
            }

            // Starting bound: candidate sessions times the per-session cap. Example: 10 sessions ×
            // 2 gives 20.
            var maxAllowed = candidateSessions.size * maxPeriodsPerSession
            // Mornings together contribute at most maxMorning, and afternoons keep their full cap.
            // Example: 5 morning and 5 afternoon candidates, cap 2, maxMorning 3 gives min(20, 3 +
            // 10) = 13.
            classRule.maxMorningPeriodsPerWeek?.let { maxMorning ->
                val otherSessions = candidateSessions.count { it.second == Session.AFTERNOON }
                maxAllowed = minOf(maxAllowed, maxMorning + otherSessions * maxPeriodsPerSession)
            }
            // Mirror of the morning bound: afternoons total at most maxAfternoon, and mornings
            // keep their full cap.
            classRule.maxAfternoonPeriodsPerWeek?.let { maxAfternoon ->
                val otherSessions = candidateSessions.count { it.second == Session.MORNING }
                maxAllowed = minOf(maxAllowed, maxAfternoon + otherSessions * maxPeriodsPerSession)
            }
            // One session per day caps the total at teaching days × cap. This uses all teaching
            // days, not only the candidate ones.
            if (classRule.oneSessionPerDay) maxAllowed = minOf(maxAllowed, maxTeaching * maxPeriodsPerSession)
            if (classRule.alternateDays) {
                // Chọn tham lam các ngày không liền kề theo thứ tự tăng dần.
                val sortedDays = project.schedule.teachingDays.sorted()
                var maxAlternatingDays = 0
                var lastChosen: Int? = null
                // Adjacency is numeric, so days differing by 1 are neighbours. Example: days
                // 2,3,4,5,6,7 choose 2, 4 and 6, giving 3. Days 2,4,6 keep all three.
                for (day in sortedDays) {
                    if (lastChosen == null || day - lastChosen > 1) {
                        maxAlternatingDays += 1
                        lastChosen = day
                    }
                }
                // Two sessions per chosen day only when the afternoon is on and the class rule
                // allows both in one day.
                val sessionsPerDay = if (classRule.oneSessionPerDay || !project.schedule.hasAfternoonSession) 1 else 2
                // Example: 3 alternating days × 2 sessions × cap 2 gives 12.
                maxAllowed = minOf(maxAllowed, maxAlternatingDays * sessionsPerDay * maxPeriodsPerSession)
            }

            // The message names the exact reduction. Example: 14 needed against 12 allowed asks
            // for at least 2 fewer periods.
            if (neededForClass > maxAllowed) {
                issues += ValidationIssue(
                    "${subject.code} · ${classItem.code} không đủ sức chứa",
                    "${subject.code} · ${classItem.code} đang có $neededForClass tiết/tuần " +
                        "nhưng các ràng buộc hiện tại chỉ chứa tối đa $maxAllowed tiết. " +
                        "Đề xuất mạnh nhất: giảm PCGD xuống tối đa $maxAllowed tiết " +
                        "(giảm ít nhất ${neededForClass - maxAllowed}), hoặc mở thêm buổi học/tăng " +
                        "tối đa tiết mỗi buổi.",
                    IssueSeverity.ERROR,
                )
            }
        }

        // Tổng tiết của lớp không được vượt số ô còn lại sau các giờ lớp nghỉ.
        project.classes.forEach { classItem ->
            val requiredForClass = project.assignments.filter { it.classId == classItem.id }.sumOf { it.periodsPerWeek }
            // Classes with no periods are skipped here. The weekly pass at the end warns about
            // them.
            if (requiredForClass <= 0) return@forEach
            // Counts free periods per teaching day: morning periods not marked off, plus afternoon
            // ones when enabled. Example: 6 days × (5+4) = 54, minus 3 off slots gives 51. Off
            // slots on days outside teachingDays do not reduce it.
            val availableForClass = project.schedule.teachingDays.sumOf { day ->
                val morning = (1..project.schedule.morningPeriods).count { period ->
                    project.classUnavailableSlots.none {
                        it.classId == classItem.id && it.dayOfWeek == day && it.session == Session.MORNING && it.period == period
                    }
                }
                val afternoon = if (!project.schedule.hasAfternoonSession) 0 else (1..project.schedule.afternoonPeriods).count { period ->
                    project.classUnavailableSlots.none {
                        it.classId == classItem.id && it.dayOfWeek == day && it.session == Session.AFTERNOON && it.period == period
                    }
                }
                morning + afternoon
            }
            // With no off slots, this figure equals the weekly capacity used at the end, so an
            // overloaded class is reported by both checks.
            if (requiredForClass > availableForClass) {
                issues += ValidationIssue(
                    "Lớp ${classItem.code} không đủ ô học",
                    "${classItem.code} đang có $requiredForClass tiết/tuần nhưng sau các thời gian lớp nghỉ chỉ còn $availableForClass ô. " +
                        "Đề xuất: giảm tổng PCGD của lớp xuống tối đa $availableForClass tiết " +
                        "(giảm ít nhất ${requiredForClass - availableForClass}), hoặc mở lại " +
                        "${requiredForClass - availableForClass} ô nghỉ đã khai báo.",
                    IssueSeverity.ERROR,
                )
            }
        }

        // At most one rule per subject-class pair. "?" stands in for a code when the subject or
        // class is gone.
        project.subjectClassRules.groupBy { it.subjectId to it.classId }
            .filterValues { it.size > 1 }
            .forEach { (key, _) ->
                val subjectCode = project.subjects.firstOrNull { it.id == key.first }?.code ?: "?"
                val classCode = project.classes.firstOrNull { it.id == key.second }?.code ?: "?"
                issues += ValidationIssue("Trùng ràng buộc môn theo lớp", "$subjectCode · $classCode có nhiều hơn một bộ quy tắc.", IssueSeverity.ERROR)
            }

        // Checks each subject-class rule for orphaned links, unsupported modes, range limits and
        // consistency with the weekly periods of its pair.
        project.subjectClassRules.forEach { rule ->
            val subject = project.subjects.firstOrNull { it.id == rule.subjectId }
            val classItem = project.classes.firstOrNull { it.id == rule.classId }
            if (subject == null || classItem == null) {
                issues += ValidationIssue(
                    "Ràng buộc môn theo lớp mất liên kết",
                    "Có quy tắc trỏ tới môn/lớp không còn tồn tại.",
                    IssueSeverity.ERROR,
                )
                // An orphaned rule is only reported as orphaned, because the remaining messages
                // need the subject and class codes.
                return@forEach
            }
            // A FIXED split can only come from the subject's default rule, so a class-level FIXED
            // mode is always an ERROR.
            if (rule.sessionMode == SubjectSessionMode.FIXED) {
                issues += ValidationIssue(
                    "Không hỗ trợ chia cố định theo lớp",
                    "${subject.code} · ${classItem.code}: hãy dùng quy tắc mặc định của môn nếu cần chia số tiết sáng/chiều cố định.",
                    IssueSeverity.ERROR,
                )
            }
            // An afternoon-only class rule cannot be placed while the afternoon is disabled.
            if (rule.sessionMode == SubjectSessionMode.AFTERNOON_ONLY && !project.schedule.hasAfternoonSession) {
                issues += ValidationIssue(
                    "${subject.code} · ${classItem.code} cần buổi chiều",
                    "Hãy bật buổi chiều hoặc đổi ca học của môn.",
                    IssueSeverity.ERROR,
                )
            }
            // Checked against the stored session lengths, so turning the afternoon off does not by
            // itself invalidate a limit.
            if (rule.maxPeriodsPerSession != null && rule.maxPeriodsPerSession !in 1..configuredSessionPeriodsPerDay) {
                issues += ValidationIssue(
                    "Giới hạn môn/buổi không hợp lệ",
                    "${subject.code} · ${classItem.code}: tối đa ${rule.maxPeriodsPerSession} tiết/buổi vượt cấu hình.",
                    IssueSeverity.ERROR,
                )
            }
            // Weekly periods of the pair across all rows. The checks inside this if only run when
            // the pair has periods, so rules without assignments skip them.
            val weeklyPeriods = project.assignments.filter { it.subjectId == rule.subjectId && it.classId == rule.classId }.sumOf { it.periodsPerWeek }
            if (weeklyPeriods > 0) {
                // The limit must lie in 1..weeklyPeriods. Example: with 4 weekly periods, a
                // morning limit of 0 or 5 is an ERROR.
                if (rule.maxMorningPeriodsPerWeek != null && rule.maxMorningPeriodsPerWeek !in 1..weeklyPeriods) {
                    issues += ValidationIssue(
                        "Giới hạn tiết sáng/tuần không hợp lệ",
                        "${subject.code} · ${classItem.code}: giới hạn sáng phải từ 1 đến $weeklyPeriods tiết.",
                        IssueSeverity.ERROR,
                    )
                }
                if (rule.maxAfternoonPeriodsPerWeek != null && rule.maxAfternoonPeriodsPerWeek !in 1..weeklyPeriods) {
                    issues += ValidationIssue(
                        "Giới hạn tiết chiều/tuần không hợp lệ",
                        "${subject.code} · ${classItem.code}: giới hạn chiều không phù hợp cấu hình tuần học.",
                        IssueSeverity.ERROR,
                    )
                }
                // The class rule's mode wins. Otherwise the subject's default mode applies.
                val effectiveSessionMode = rule.sessionMode
                    ?: project.subjectSessionRule(rule.subjectId).mode
                val maxMorning = rule.maxMorningPeriodsPerWeek
                val maxAfternoon = rule.maxAfternoonPeriodsPerWeek
                // Without an afternoon, a BOTH subject must fit entirely in the morning. Example:
                // 4 weekly periods with a morning limit of 3 is an ERROR.
                if (!project.schedule.hasAfternoonSession && maxMorning != null && maxMorning < weeklyPeriods && effectiveSessionMode == SubjectSessionMode.BOTH) {
                    issues += ValidationIssue(
                        "Giới hạn tiết sáng quá chặt",
                        "${subject.code} · ${classItem.code}: cần $weeklyPeriods tiết sáng nhưng giới hạn là $maxMorning.",
                        IssueSeverity.ERROR,
                    )
                }
                // Each mode checks only the limits it relies on. A null limit is treated as
                // unlimited.
                when (effectiveSessionMode) {
                    SubjectSessionMode.MORNING_ONLY -> if (maxMorning != null && maxMorning < weeklyPeriods) {
                        issues += ValidationIssue(
                            "Giới hạn tiết sáng quá chặt",
                            "${subject.code} · ${classItem.code} có $weeklyPeriods tiết nhưng chỉ cho tối đa $maxMorning tiết sáng/tuần.",
                            IssueSeverity.ERROR,
                        )
                    }
                    SubjectSessionMode.AFTERNOON_ONLY -> if (maxAfternoon != null && maxAfternoon < weeklyPeriods) {
                        issues += ValidationIssue(
                            "Giới hạn tiết chiều quá chặt",
                            "${subject.code} · ${classItem.code} có $weeklyPeriods tiết nhưng chỉ cho tối đa $maxAfternoon tiết chiều/tuần.",
                            IssueSeverity.ERROR,
                        )
                    }
                    // Only checked when both limits are set. If either is null, that side has no
                    // cap and the total cannot fall short.
                    SubjectSessionMode.BOTH -> if (maxMorning != null && maxAfternoon != null && maxMorning + maxAfternoon < weeklyPeriods) {
                        issues += ValidationIssue(
                            "Giới hạn tiết sáng/chiều quá chặt",
                            "${subject.code} · ${classItem.code} có $weeklyPeriods tiết nhưng tổng sức chứa sáng + chiều chỉ là ${maxMorning + maxAfternoon} tiết.",
                            IssueSeverity.ERROR,
                        )
                    }
                    // The subject-level split must fit inside the class limits. Example: a split
                    // of 3 morning + 1 afternoon with a morning limit of 2 is an ERROR.
                    SubjectSessionMode.FIXED -> {
                        val subjectRule = project.subjectSessionRule(rule.subjectId)
                        if (maxMorning != null && subjectRule.morningPeriods > maxMorning) {
                            issues += ValidationIssue(
                                "Giới hạn tiết sáng xung đột",
                                "${subject.code} · ${classItem.code}: chia cố định cần ${subjectRule.morningPeriods} tiết sáng nhưng giới hạn chỉ là $maxMorning.",
                                IssueSeverity.ERROR,
                            )
                        }
                        if (maxAfternoon != null && subjectRule.afternoonPeriods > maxAfternoon) {
                            issues += ValidationIssue(
                                "Giới hạn tiết chiều xung đột",
                                "${subject.code} · ${classItem.code}: chia cố định cần ${subjectRule.afternoonPeriods} tiết chiều nhưng giới hạn chỉ là $maxAfternoon.",
                                IssueSeverity.ERROR,
                            )
                        }
                    }
                }
            }
        }

        // A null classId is accepted. The period range uses the stored session length even when
        // the afternoon is off, which is the same rule as validSlot.
        project.subjectUnavailableSlots.forEach { slot ->
            val validSubject = subjectIds.contains(slot.subjectId)
            // Only a non-null classId has to exist among the project's classes.
            val validClass = slot.classId == null || classIds.contains(slot.classId)
            val validTime = slot.dayOfWeek in project.schedule.teachingDays &&
                slot.period in 1..if (slot.session == Session.MORNING) project.schedule.morningPeriods else project.schedule.afternoonPeriods
            if (!validSubject || !validClass || !validTime) {
                issues += ValidationIssue(
                    "Thời gian cấm môn không hợp lệ",
                    "Có một ô cấm môn trỏ tới môn/lớp hoặc thời điểm không còn trong cấu hình tuần học.",
                    IssueSeverity.ERROR,
                )
            }
        }

        // One issue per bad slot, so many stale slots give many identical messages.
        project.teacherUnavailableSlots.forEach { slot ->
            if (!teacherIds.contains(slot.teacherId) || !validSlot(project, slot.dayOfWeek, slot.session, slot.period)) {
                issues += ValidationIssue(
                    "Giờ nghỉ giáo viên không hợp lệ",
                    "Có ô không dạy trỏ tới giáo viên hoặc thời điểm không còn tồn tại.",
                    IssueSeverity.ERROR,
                )
            }
        }
        // Same shape as the teacher check: an unknown class id or a slot outside validSlot.
        project.classUnavailableSlots.forEach { slot ->
            if (!classIds.contains(slot.classId) || !validSlot(project, slot.dayOfWeek, slot.session, slot.period)) {
                issues += ValidationIssue(
                    "Giờ nghỉ lớp không hợp lệ",
                    "Có ô lớp nghỉ trỏ tới lớp hoặc thời điểm không còn tồn tại.",
                    IssueSeverity.ERROR,
                )
            }
        }
        // Same shape for rooms: an unknown room id or a slot outside validSlot.
        project.roomUnavailableSlots.forEach { slot ->
            if (!roomIds.contains(slot.roomId) || !validSlot(project, slot.dayOfWeek, slot.session, slot.period)) {
                issues += ValidationIssue(
                    "Giờ phòng bận không hợp lệ",
                    "Có ô phòng không dùng trỏ tới phòng hoặc thời điểm không còn tồn tại.",
                    IssueSeverity.ERROR,
                )
            }
        }

        // Kiểm tra không gian khả dụng cứng, có và không tính giờ nghỉ của giáo viên.
        project.assignments.forEach { assignment ->
            val subject = project.subjects.firstOrNull { it.id == assignment.subjectId } ?: return@forEach
            // Assignments with unknown subjects or classes are skipped here and reported by the
            // reference check below.
            val classItem = project.classes.firstOrNull { it.id == assignment.classId } ?: return@forEach
            val ruleForSlots = project.effectiveSubjectSessionRule(assignment)
            // Hard count ignores teacher off-time. Strict count also drops slots where any listed
            // teacher is off.
            val hardSlots = availableSlots(project, ruleForSlots, assignment, false)
            val teacherStrictSlots = availableSlots(project, ruleForSlots, assignment, true)
            val requiredSlots = assignment.periodsPerWeek
            // The error and the warning exclude each other. The warning only appears when the hard
            // count is enough but the teacher's off-time is not.
            if (hardSlots < requiredSlots) {
                issues += ValidationIssue(
                    "Ràng buộc cứng khóa quá nhiều thời gian",
                    "${subject.code} · ${classItem.code} cần $requiredSlots tiết nhưng lịch lớp/phòng/cấm môn chỉ còn tối đa $hardSlots ô. Lịch nghỉ của lớp không được TuanTKB tự nới.",
                    IssueSeverity.ERROR,
                )
            } else if (teacherStrictSlots < requiredSlots) {
                issues += ValidationIssue(
                    "Giờ nghỉ giáo viên làm hẹp vị trí",
                    "${subject.code} · ${classItem.code} cần $requiredSlots tiết; nếu giữ toàn bộ giờ nghỉ GV chỉ còn $teacherStrictSlots ô, " +
                        "trong khi bỏ qua giờ nghỉ cá nhân có $hardSlots ô. TuanTKB sẽ chỉ xin phép nới giờ nghỉ GV khi cần.",
                    IssueSeverity.WARNING,
                )
            }
        }

        // Same-named subject groups are only a WARNING, unlike most duplicate checks here.
        project.subjectGroups.groupBy { it.name.normalize() }
            .filterKeys { it.isNotBlank() }
            .filterValues { it.size > 1 }
            .forEach { (_, rows) ->
                issues += ValidationIssue(
                    "Trùng tên nhóm môn",
                    "Có ${rows.size} nhóm môn cùng tên ${rows.first().name}.",
                    IssueSeverity.WARNING,
                )
            }
        // Id set for the group-rule orphan checks below.
        val groupIds = project.subjectGroups.map { it.id }.toHashSet()
        project.subjectGroups.forEach { group ->
            val validMembers = group.subjectIds.filter { it in subjectIds }
            // Invalid when the name is blank, when fewer than two distinct known subjects remain,
            // or when the known distinct count differs from the listed count. The last case
            // catches both unknown ids and repeats. Example: [A, A, B] gives 2 distinct against 3
            // listed.
            val invalid = group.name.isBlank() ||
                validMembers.distinct().size < 2 ||
                validMembers.distinct().size != group.subjectIds.size
            if (invalid) {
                issues += ValidationIssue(
                    "Nhóm môn chưa hợp lệ",
                    "Mỗi nhóm môn cần tên, ít nhất 2 môn hợp lệ và không được lặp môn.",
                    IssueSeverity.ERROR,
                )
            }
        }
        // At most one limit set per subject group, reported by name or by raw id.
        project.subjectGroupRules.groupBy { it.groupId }.filterValues { it.size > 1 }.forEach { (groupId, _) ->
            val groupName = project.subjectGroups.firstOrNull { it.id == groupId }?.name ?: groupId
            issues += ValidationIssue(
                "Trùng giới hạn nhóm môn",
                "Nhóm $groupName có nhiều hơn một bộ giới hạn.",
                IssueSeverity.ERROR,
            )
        }
        project.subjectGroupRules.forEach { rule ->
            val group = project.subjectGroups.firstOrNull { it.id == rule.groupId }
            // Both conditions fail together for an unknown id. The rule is then skipped because
            // its group name is needed below.
            if (rule.groupId !in groupIds || group == null) {
                issues += ValidationIssue(
                    "Giới hạn nhóm môn mất liên kết",
                    "Có giới hạn trỏ tới nhóm môn không còn tồn tại.",
                    IssueSeverity.ERROR,
                )
                return@forEach
            }
            // One missing class anywhere in the rule's scope is enough for a single issue.
            if (rule.classIds.any { it !in classIds }) {
                issues += ValidationIssue(
                    "Phạm vi nhóm môn mất liên kết",
                    "Nhóm ${group.name} đang áp dụng cho lớp không còn tồn tại.",
                    IssueSeverity.ERROR,
                )
            }
            // This bound is the longest active session, so it follows the afternoon toggle, unlike
            // the subject-class limit checked against stored lengths.
            if (rule.maxPeriodsPerSession != null &&
                rule.maxPeriodsPerSession !in 1..maxSessionPeriodsPerDay
            ) {
                issues += ValidationIssue(
                    "Giới hạn nhóm môn quá lớn",
                    "Nhóm ${group.name}: số tiết/buổi vượt cấu hình ca học.",
                    IssueSeverity.ERROR,
                )
            }
            // The range is 1 to the number of distinct subjects in the group. Example: a group of
            // 3 distinct subjects accepts 1..3.
            if (rule.maxDistinctSubjectsPerSession != null &&
                rule.maxDistinctSubjectsPerSession !in 1..group.subjectIds.distinct().size
            ) {
                issues += ValidationIssue(
                    "Giới hạn số môn trong nhóm không hợp lệ",
                    "Nhóm ${group.name}: số môn/buổi phải từ 1 đến ${group.subjectIds.distinct().size}.",
                    IssueSeverity.ERROR,
                )
            }
        }

        // Nếu không có chiều, môn chỉ chiều hoặc vẫn còn tiết ở buổi chiều là cấu hình không thể.
        if (!project.schedule.hasAfternoonSession) {
            // && binds tighter than ||, so this means AFTERNOON_ONLY, or FIXED with a positive
            // afternoon share. Each affected assignment row gets its own issue.
            project.assignments.forEach { assignment ->
                val rule = project.effectiveSubjectSessionRule(assignment)
                val requiresAfternoon = rule.mode == SubjectSessionMode.AFTERNOON_ONLY ||
                    rule.mode == SubjectSessionMode.FIXED && rule.afternoonPeriods > 0
                if (requiresAfternoon) {
                    val subjectCode = project.subjects.firstOrNull { it.id == assignment.subjectId }?.code ?: assignment.subjectId
                    val classCode = project.classes.firstOrNull { it.id == assignment.classId }?.code ?: assignment.classId
                    issues += ValidationIssue(
                        "Môn $subjectCode · lớp $classCode cần buổi chiều",
                        "Hãy bật học buổi chiều hoặc đổi ràng buộc buổi học của môn.",
                        IssueSeverity.ERROR,
                    )
                }
            }
        }

        // A null classId is the subject's default block rule and is shown with the default label.
        project.subjectConsecutiveRules
            .groupBy { it.subjectId to it.classId }
            .filterValues { it.size > 1 }
            .forEach { (key, _) ->
                val subjectCode = project.subjects.firstOrNull { it.id == key.first }?.code ?: "?"
                val classCode = key.second?.let { id -> project.classes.firstOrNull { it.id == id }?.code } ?: "mặc định"
                issues += ValidationIssue(
                    "Trùng ràng buộc tiết liền",
                    "$subjectCode · $classCode có nhiều hơn một quy tắc block.",
                    IssueSeverity.ERROR,
                )
            }

        // The orphan check and the shape check are independent, so one rule can produce both
        // issues.
        project.subjectConsecutiveRules.forEach { rule ->
            if (rule.subjectId !in subjectIds ||
                (rule.classId != null && rule.classId !in classIds)
            ) {
                issues += ValidationIssue(
                    "Ràng buộc tiết liền mất liên kết",
                    "Có quy tắc block trỏ tới môn/lớp không còn tồn tại.",
                    IssueSeverity.ERROR,
                )
            }
            // Block length must be 2 or 3, and the number of blocks per week cannot be negative.
            if (rule.blockLength !in 2..3 || rule.doublePeriodsPerWeek < 0) {
                issues += ValidationIssue(
                    "Cấu hình block không hợp lệ",
                    "Block chỉ hỗ trợ 2–3 tiết và số block/tuần không được âm.",
                    IssueSeverity.ERROR,
                )
            }
        }
        project.assignments.forEach { assignment ->
            val subject = project.subjects.firstOrNull { it.id == assignment.subjectId } ?: return@forEach
            val classItem = project.classes.firstOrNull { it.id == assignment.classId } ?: return@forEach
            val rule = project.subjectConsecutiveRule(assignment.subjectId, assignment.classId)
            if (rule.doublePeriodsPerWeek > 0) {
                // Checked per assignment row, not per subject-class total. Example: 2 blocks × 2
                // periods needs 4, so a row with 3 periods is an ERROR.
                val requiredPeriods = rule.doublePeriodsPerWeek * rule.blockLength
                if (assignment.periodsPerWeek < requiredPeriods) {
                    issues += ValidationIssue(
                        "Yêu cầu tiết liền vượt số tiết",
                        "${subject.code} · ${classItem.code} có ${assignment.periodsPerWeek} tiết/tuần nhưng đang yêu cầu ${rule.doublePeriodsPerWeek} block × ${rule.blockLength} tiết.",
                        IssueSeverity.ERROR,
                    )
                }
                // The per-session cap must hold one whole block. Example: a cap of 1 cannot host a
                // 2-period block.
                if (project.effectiveMaxPeriodsPerSession(assignment) < rule.blockLength) {
                    issues += ValidationIssue(
                        "Giới hạn/buổi chưa cho phép tiết liền",
                        "${subject.code} · ${classItem.code} cần block ${rule.blockLength} tiết nhưng giới hạn hiện tại chỉ ${project.effectiveMaxPeriodsPerSession(assignment)} tiết/buổi.",
                        IssueSeverity.ERROR,
                    )
                }
                val ruleForAssignment = project.effectiveSubjectSessionRule(assignment)
                // Some allowed session must be at least one block long. For FIXED, that session's
                // share of the split must also hold a block. Example: FIXED 1 morning + 3
                // afternoon with block 2 passes through the afternoon when it is on, and fails
                // when it is off.
                val hasContinuousSession = when (ruleForAssignment.mode) {
                    SubjectSessionMode.MORNING_ONLY ->
                        project.schedule.morningPeriods >= rule.blockLength
                    SubjectSessionMode.AFTERNOON_ONLY ->
                        project.schedule.hasAfternoonSession &&
                            project.schedule.afternoonPeriods >= rule.blockLength
                    SubjectSessionMode.BOTH ->
                        project.schedule.morningPeriods >= rule.blockLength ||
                            project.schedule.hasAfternoonSession &&
                            project.schedule.afternoonPeriods >= rule.blockLength
                    SubjectSessionMode.FIXED ->
                        ruleForAssignment.morningPeriods >= rule.blockLength &&
                            project.schedule.morningPeriods >= rule.blockLength ||
                            ruleForAssignment.afternoonPeriods >= rule.blockLength &&
                            project.schedule.hasAfternoonSession &&
                            project.schedule.afternoonPeriods >= rule.blockLength
                }
                if (!hasContinuousSession) {
                    issues += ValidationIssue(
                        "Không có ca đủ dài cho block",
                        "${subject.code} · ${classItem.code}: cấu hình ca học không chứa được block ${rule.blockLength} tiết.",
                        IssueSeverity.ERROR,
                    )
                }
            }
        }

        // Messages use the 1-based position in the assignment list, because rows may have no
        // readable name.
        project.assignments.forEachIndexed { index, assignment ->
            if (assignment.periodsPerWeek <= 0 || assignment.maxPeriodsPerSession <= 0) {
                issues += ValidationIssue(
                    "PCGD số ${index + 1} có số tiết không hợp lệ",
                    "Số tiết/tuần và giới hạn/buổi phải là số nguyên dương. Hãy sửa PCGD ở Bước 2.",
                    IssueSeverity.ERROR,
                )
            }
            val missingRefs = mutableListOf<String>()
            if (assignment.classId !in classIds) missingRefs += "lớp"
            if (assignment.subjectId !in subjectIds) missingRefs += "môn"
            // An empty teacher list counts as a missing teacher. A null or blank roomId means no
            // room and is not checked.
            if (assignment.teacherIds.isEmpty() || assignment.teacherIds.any { it !in teacherIds }) missingRefs += "giáo viên"
            if (!assignment.roomId.isNullOrBlank() && assignment.roomId !in roomIds) missingRefs += "phòng"
            if (missingRefs.isNotEmpty()) {
                issues += ValidationIssue(
                    "Phân công số ${index + 1} thiếu liên kết",
                    "Không tìm thấy: ${missingRefs.joinToString()}.",
                    IssueSeverity.ERROR,
                )
            }
            // Only a WARNING, since a per-session cap above the weekly total simply never binds.
            if (assignment.maxPeriodsPerSession > assignment.periodsPerWeek) {
                issues += ValidationIssue("Giới hạn số tiết chưa hợp lý", "Một phân công có giới hạn/buổi lớn hơn tổng số tiết/tuần.", IssueSeverity.WARNING)
            }
            val assignmentMode = project.effectiveSubjectSessionRule(assignment)
            // A FIXED split must add up to the weekly periods. Example: 4 periods split 2 morning
            // + 1 afternoon is an ERROR.
            if (assignmentMode.mode == SubjectSessionMode.FIXED) {
                val allocated = assignmentMode.morningPeriods + assignmentMode.afternoonPeriods
                if (allocated != assignment.periodsPerWeek) {
                    val subjectCode = project.subjects.firstOrNull { it.id == assignment.subjectId }?.code ?: "?"
                    val classCode = project.classes.firstOrNull { it.id == assignment.classId }?.code ?: "?"
                    issues += ValidationIssue(
                        "Phân bổ buổi môn $subjectCode chưa khớp",
                        "Lớp $classCode có ${assignment.periodsPerWeek} tiết/tuần nhưng quy tắc đang chia ${assignmentMode.morningPeriods} sáng + ${assignmentMode.afternoonPeriods} chiều.",
                        IssueSeverity.ERROR,
                    )
                }
            }
        }

        project.assignments.groupBy {
            // Teacher ids are sorted, so their order does not matter, and a null room matches an
            // empty one. Matching rows are only a WARNING.
            listOf(it.classId, it.subjectId, it.teacherIds.sorted().joinToString(","), it.roomId.orEmpty())
        }
            .filterValues { it.size > 1 }
            .forEach { (_, rows) ->
                issues += ValidationIssue(
                    "Phân công có thể bị trùng",
                    "Có ${rows.size} dòng cùng lớp, môn, giáo viên và phòng.",
                    IssueSeverity.WARNING,
                )
            }

        // Tracks assignment ids across all combined groups. A failed add means the id was already
        // seen, in an earlier group or earlier in this same group.
        val groupAssignedIds = linkedSetOf<String>()
        project.combinedLessonGroups.forEachIndexed { index, group ->
            val referenced = group.assignmentIds.mapNotNull { assignmentsById[it] }
            val missingRefs = group.assignmentIds.size - referenced.size
            val hasDuplicate = group.assignmentIds.size != group.assignmentIds.distinct().size
            // Only the first matching shape error is reported per group. For example, a group with
            // one member gets the size error even if that member is missing.
            when {
                group.assignmentIds.size < 2 -> {
                    issues += ValidationIssue(
                        "Nhóm môn ghép chưa đủ lớp",
                        "Nhóm ${group.name.ifBlank { "#${index + 1}" }} cần ít nhất hai phân công.",
                        IssueSeverity.ERROR,
                    )
                }
                missingRefs > 0 -> {
                    issues += ValidationIssue(
                        "Nhóm môn ghép mất liên kết",
                        "Nhóm ${group.name} có $missingRefs phân công không còn tồn tại.",
                        IssueSeverity.ERROR,
                    )
                }
                hasDuplicate -> {
                    issues += ValidationIssue(
                        "Nhóm môn ghép bị lặp",
                        "Nhóm ${group.name} chứa cùng một phân công nhiều lần.",
                        IssueSeverity.ERROR,
                    )
                }
            }
            group.assignmentIds.forEach { assignmentId ->
                if (!groupAssignedIds.add(assignmentId)) {
                    issues += ValidationIssue(
                        "Phân công thuộc nhiều nhóm ghép",
                        "Một dòng PCGD đang được dùng trong nhiều nhóm môn ghép.",
                        IssueSeverity.ERROR,
                    )
                }
            }
            // The consistency checks look only at members that resolve to real assignments.
            if (referenced.isNotEmpty()) {
                val sameSubject = referenced.map { it.subjectId }.distinct().size == 1
                val samePeriods = referenced.map { it.periodsPerWeek }.distinct().size == 1
                val distinctClasses = referenced.map { it.classId }.distinct().size == referenced.size
                // reduce would throw on an empty list, which the guard above rules out. Example:
                // teachers {A,B} and {B,C} share {B}.
                val commonTeachers = referenced
                    .map { it.teacherIds.toSet() }
                    .reduce { left, right -> left.intersect(right) }
                if (!sameSubject || !samePeriods || !distinctClasses || commonTeachers.isEmpty()) {
                    issues += ValidationIssue(
                        "Nhóm môn ghép chưa đồng nhất",
                        "${group.name}: các dòng phải cùng môn, cùng số tiết, khác lớp và có chung giáo viên.",
                        IssueSeverity.ERROR,
                    )
                }
                // Members must share one effective session rule and one pair of block count and
                // block length. Any second distinct value gives an ERROR.
                val ruleSet = referenced.map { project.effectiveSubjectSessionRule(it) }.distinct()
                val consecutiveSet = referenced.map {
                    val rule = project.subjectConsecutiveRule(it.subjectId, it.classId)
                    rule.doublePeriodsPerWeek to rule.blockLength
                }.distinct()
                if (ruleSet.size > 1 || consecutiveSet.size > 1) {
                    issues += ValidationIssue(
                        "Môn ghép có ràng buộc khác nhau giữa các lớp",
                        "${group.name}: các lớp học chung phải dùng cùng ràng buộc ca học và cùng cấu hình tiết liền.",
                        IssueSeverity.ERROR,
                    )
                }
            }
        }

        // Each fixed placement is checked on its own here. The slot-by-slot conflicts between
        // fixed placements are checked after this loop.
        project.fixedPlacements.forEachIndexed { index, fixed ->
            val assignment = assignmentsById[fixed.assignmentId]
            if (assignment == null) {
                issues += ValidationIssue(
                    "Tiết cố định mất liên kết",
                    "Tiết cố định số ${index + 1} không còn phân công tương ứng.",
                    IssueSeverity.ERROR,
                )
                // Without its assignment, the placement cannot be checked against class, teacher,
                // room or subject rules.
                return@forEachIndexed
            }
            // With the afternoon off, afternoon slots get a range of 1..0, so any fixed afternoon
            // placement is outside the frame. Unlike validSlot, this check does follow the toggle.
            val maxPeriods = if (fixed.session == Session.MORNING) project.schedule.morningPeriods else if (project.schedule.hasAfternoonSession) project.schedule.afternoonPeriods else 0
            val validFixedSlot = fixed.dayOfWeek in project.schedule.teachingDays && fixed.period in 1..maxPeriods
            if (!validFixedSlot) {
                issues += ValidationIssue(
                    "Tiết cố định ngoài khung TKB",
                    "Một tiết cố định đang nằm ngoài ngày/tiết được cấu hình.",
                    IssueSeverity.ERROR,
                )
            }
            val rule = project.effectiveSubjectSessionRule(assignment)
            // BOTH and FIXED accept either session. The FIXED split itself is not counted against
            // fixed placements here.
            val allowedByRule = when (rule.mode) {
                SubjectSessionMode.MORNING_ONLY -> fixed.session == Session.MORNING
                SubjectSessionMode.AFTERNOON_ONLY -> fixed.session == Session.AFTERNOON
                SubjectSessionMode.BOTH -> true
                SubjectSessionMode.FIXED -> true
            }
            if (!allowedByRule) {
                issues += ValidationIssue(
                    "Tiết cố định trái ràng buộc buổi học",
                    "Một tiết cố định đang nằm ở buổi mà môn học không được phép học.",
                    IssueSeverity.ERROR,
                )
            }

            // The class, teacher, room and subject-ban checks are independent, so one fixed
            // placement can collect several errors.
            if (project.classUnavailableSlots.any {
                    it.classId == assignment.classId &&
                        it.dayOfWeek == fixed.dayOfWeek &&
                        it.session == fixed.session &&
                        it.period == fixed.period
                }
            ) {
                issues += ValidationIssue(
                    "Tiết cố định trùng giờ lớp nghỉ",
                    "Một tiết cố định nằm trong ô lớp đã đánh dấu không học.",
                    IssueSeverity.ERROR,
                )
            }
            // A clash for any one of the assignment's teachers is enough.
            if (assignment.teacherIds.any { teacherId ->
                    project.teacherUnavailableSlots.any {
                        it.teacherId == teacherId &&
                            it.dayOfWeek == fixed.dayOfWeek &&
                            it.session == fixed.session &&
                            it.period == fixed.period
                    }
                }
            ) {
                issues += ValidationIssue(
                    "Tiết cố định trùng giờ giáo viên nghỉ",
                    "Một tiết cố định nằm trong ô giáo viên đã đánh dấu không thể dạy.",
                    IssueSeverity.ERROR,
                )
            }
            // Only assignments with a room are compared against room off-time.
            if (!assignment.roomId.isNullOrBlank() && project.roomUnavailableSlots.any {
                    it.roomId == assignment.roomId &&
                        it.dayOfWeek == fixed.dayOfWeek &&
                        it.session == fixed.session &&
                        it.period == fixed.period
                }
            ) {
                issues += ValidationIssue(
                    "Tiết cố định trùng giờ phòng không sử dụng",
                    "Một tiết cố định nằm trong ô phòng đã đánh dấu không sử dụng.",
                    IssueSeverity.ERROR,
                )
            }
            // Subject bans go through subjectUnavailableAt with the same arguments used when
            // counting slots.
            if (project.subjectUnavailableAt(assignment, fixed.dayOfWeek, fixed.session, fixed.period)) {
                issues += ValidationIssue(
                    "Tiết cố định trùng thời gian cấm môn",
                    "Một tiết cố định nằm trong ô mà môn học đã bị cấm xếp.",
                    IssueSeverity.ERROR,
                )
            }
        }

        // Các dòng cùng một nhóm môn ghép được phép chiếm chung một ô.
        project.fixedPlacements.groupBy { Triple(it.dayOfWeek, it.session, it.period) }
            .forEach { (_, fixedAtSlot) ->
                val fixedAssignments = fixedAtSlot.mapNotNull { assignmentsById[it.assignmentId] }
                // drop(leftIndex + 1) visits each unordered pair once. Every conflicting pair adds
                // its own issue.
                fixedAssignments.forEachIndexed { leftIndex, left ->
                    fixedAssignments.drop(leftIndex + 1).forEach { right ->
                        val sameCombinedGroup = project.combinedGroupForAssignment(left.id)
                            ?.assignmentIds
                            ?.contains(right.id) == true
                        // A pair conflicts on the same class, a shared teacher or the same
                        // non-blank room, unless right belongs to left's combined group. Example:
                        // two rows of one combined group at Monday period 1 with the same teacher
                        // raise nothing.
                        if (!sameCombinedGroup && (
                                left.classId == right.classId ||
                                    left.teacherIds.any { it in right.teacherIds } ||
                                    left.roomId.orEmpty().isNotBlank() && left.roomId == right.roomId
                                )
                        ) {
                            issues += ValidationIssue(
                                "Các tiết cố định bị xung đột",
                                "Hai tiết khóa khác nhau đang cùng chiếm một lớp, giáo viên hoặc phòng tại cùng thời điểm.",
                                IssueSeverity.ERROR,
                            )
                        }
                    }
                }
            }

        // Raw weekly capacity of the schedule: teaching days × (morning + afternoon when enabled).
        // Example: 6 × (5+4) = 54. Off slots are ignored here.
        val weeklyCapacity = maxTeaching * (
            project.schedule.morningPeriods +
                if (project.schedule.hasAfternoonSession) project.schedule.afternoonPeriods else 0
            )
        // An ERROR when a class is over capacity, a WARNING when it has no periods at all, and
        // nothing otherwise.
        project.classes.forEach { classItem ->
            val needed = project.assignments.filter { it.classId == classItem.id }.sumOf { it.periodsPerWeek }
            if (needed > weeklyCapacity) {
                issues += ValidationIssue(
                    "Lớp ${classItem.code} vượt số ô TKB",
                    "Đã phân công $needed tiết nhưng chỉ có $weeklyCapacity ô/tuần.",
                    IssueSeverity.ERROR,
                )
            } else if (needed == 0) {
                issues += ValidationIssue("Lớp ${classItem.code} chưa có phân công", "Lớp này sẽ không thể xếp TKB.", IssueSeverity.WARNING)
            }
        }

        // The list is newly built on every call.
        return issues
    }

    /**
     * Runs the full validation each call. WARNING and INFO issues do not block.
     */
    fun canSchedule(project: SchoolProject): Boolean =
        validate(project).none { it.severity == IssueSeverity.ERROR }
    /**
     * Comparison key for codes and names. lowercase() does not depend on the device locale.
     * Diacritics are kept, so "Toán" and "Toan" stay different.
     */
    private fun String.normalize(): String =
        trim().lowercase()

    private fun Teacher.codeAndName(): String = "$code – $fullName"

    private fun Teacher.timetableNameAndFullName(): String = "$timetableName – $fullName"

    private fun Teacher.fullNameAndTimetableName(): String = "$fullName – $timetableName"

    private fun SchoolClass.codeText(): String = code

    private fun SchoolClass.displayNameText(): String = displayName

    private fun Subject.codeText(): String = code

    private fun Subject.nameText(): String = name

    private fun Room.codeText(): String = code

    private fun Room.nameText(): String = name

    /**
     * True when the day is a teaching day and the period is in 1..the stored session length. The
     * afternoon length is used even while the afternoon is off. Example: with 5 morning periods,
     * periods 0 and 6 fail.
     */
    private fun validSlot(project: SchoolProject, day: Int, session: Session, period: Int): Boolean {
        val max = if (session == Session.MORNING) project.schedule.morningPeriods else project.schedule.afternoonPeriods
        return day in project.schedule.teachingDays && period in 1..max
    }

    // Counts the periods across all teaching days and sessions where the assignment could be placed.
    private fun availableSlots(
        project: SchoolProject,
        sessionRule: SubjectSessionRule,
        assignment: TeachingAssignment,
        includeTeacherUnavailability: Boolean
    ): Int {
        // Counts single periods, not sessions, and applies no per-session cap.
        var count = 0
        for (day in project.schedule.teachingDays) {
            for (session in Session.entries) {
                // Afternoon slots are never counted while the afternoon is disabled.
                val sessionEnabled = session == Session.MORNING || project.schedule.hasAfternoonSession
                if (!sessionEnabled) continue
                val allowedSession = when (sessionRule.mode) {
                    SubjectSessionMode.MORNING_ONLY -> session == Session.MORNING
                    SubjectSessionMode.AFTERNOON_ONLY -> session == Session.AFTERNOON
                    SubjectSessionMode.BOTH -> true
                    // A FIXED rule opens a session only when its share of the split there is
                    // positive.
                    SubjectSessionMode.FIXED -> if (session == Session.MORNING) sessionRule.morningPeriods > 0 else sessionRule.afternoonPeriods > 0
                }
                if (!allowedSession) continue
                val maxPeriod = if (session == Session.MORNING) project.schedule.morningPeriods else project.schedule.afternoonPeriods
                for (period in 1..maxPeriod) {
                    // Class off-time always excludes a period. Unlike teacher off-time, it is
                    // never treated as relaxable.
                    val classBusy = project.classUnavailableSlots.any { it.classId == assignment.classId && it.dayOfWeek == day && it.session == session && it.period == period }
                    if (classBusy) continue
                    if (includeTeacherUnavailability) {
                        // In strict mode, one listed teacher being off is enough to drop the
                        // period.
                        val teacherBusy = assignment.teacherIds.any { teacherId ->
                            project.teacherUnavailableSlots.any { it.teacherId == teacherId && it.dayOfWeek == day && it.session == session && it.period == period }
                        }
                        if (teacherBusy) continue
                    }
                    if (!assignment.roomId.isNullOrBlank()) {
                        val roomBusy = project.roomUnavailableSlots.any { it.roomId == assignment.roomId && it.dayOfWeek == day && it.session == session && it.period == period }
                        if (roomBusy) continue
                    }
                    // Example: 6 days × 5 morning periods for a MORNING_ONLY subject, 2 class-off
                    // slots and 4 other teacher-off slots give a hard count of 28 and a strict
                    // count of 24.
                    if (!project.subjectUnavailableAt(assignment, day, session, period)) {
                        count++
                    }
                }
            }
        }
        return count
    }
}
