package com.evvilor.tuantkb.domain

import java.text.Normalizer
import java.util.UUID

fun SchoolProject.withScheduleConversion(config: ScheduleConfig): SchoolProject {
    // Refuse the conversion if any fixed placement falls outside the new config;
    // other placements outside it are dropped.
    require(fixedPlacements.all { config.allowsSlot(it.dayOfWeek, it.session, it.period) }) {
        "Có tiết cố định nằm ngoài cấu hình mới. Hãy xử lý tiết cố định trước."
    }
    val invalid = placements.filterNot { config.allowsSlot(it.dayOfWeek, it.session, it.period) }
    // Invalid ids go into a hash set so the second filter does one lookup per placement, and any
    // placement sharing an id with an invalid one is dropped too.
    val invalidIds = invalid.map { it.id }.toHashSet()
    return copy(schedule = config, placements = placements.filterNot { it.id in invalidIds })
}

fun SchoolProject.subjectSessionRule(subjectId: String): SubjectSessionRule {
    val explicit = subjectSessionRules.firstOrNull { it.subjectId == subjectId }
    if (explicit != null) return explicit
    if (school.schoolType == SchoolType.PRIMARY) {
        return SubjectSessionRule(
            subjectId,
            if (schedule.hasAfternoonSession) SubjectSessionMode.BOTH else SubjectSessionMode.MORNING_ONLY
        )
    }
    // Subjects whose code, stripped of diacritics and non-alphanumerics, starts with
    // "HDTN" default to a FIXED session rule; everything else defaults to BOTH.
    val subject = subjects.firstOrNull { it.id == subjectId }
    // Uppercasing first folds 'đ' into 'Đ', and 'Đ' is swapped for 'D' by hand because NFD does
    // not split off its stroke. For example, "Hđtn-1" becomes "HĐTN-1", then "HDTN-1", then
    // "HDTN1".
    val normalizedCode = (subject?.code.orEmpty()).uppercase()
        .replace('Đ', 'D')
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(Regex("\\p{M}+"), "")
        .replace(Regex("[^A-Z0-9]"), "")
    return if (normalizedCode.startsWith("HDTN")) {
        SubjectSessionRule(subjectId, SubjectSessionMode.FIXED, 1, 2)
    } else {
        SubjectSessionRule(subjectId, SubjectSessionMode.BOTH)
    }
}

fun SchoolProject.subjectConsecutiveRule(subjectId: String, classId: String? = null): SubjectConsecutiveRule {
    // A null classId matches only a rule without a class, so with no class given this lookup
    // already finds the subject-wide baseline.
    val exact = subjectConsecutiveRules.firstOrNull { it.subjectId == subjectId && it.classId == classId }
    if (exact != null) return exact
    // With a class given, a subject-wide rule is the fallback before the all-default rule.
    if (classId != null) {
        val baseline = subjectConsecutiveRules.firstOrNull { it.subjectId == subjectId && it.classId == null }
        if (baseline != null) return baseline
    }
    return SubjectConsecutiveRule(subjectId)
}

fun SchoolProject.teacherLoadRule(teacherId: String): TeacherLoadRule =
    teacherLoadRules.firstOrNull { it.teacherId == teacherId } ?: TeacherLoadRule(teacherId)

fun SchoolProject.subjectClassRule(subjectId: String, classId: String): SubjectClassRule =
    subjectClassRules.firstOrNull { it.subjectId == subjectId && it.classId == classId }
        ?: SubjectClassRule(subjectId, classId)

// A per-class session mode on the matching subject/class rule overrides the
// per-subject session rule.
fun SchoolProject.effectiveSubjectSessionRule(assignment: TeachingAssignment): SubjectSessionRule {
    val classRule = subjectClassRules.firstOrNull {
        it.subjectId == assignment.subjectId && it.classId == assignment.classId
    }
    // Primary classes (grade 1-5) with no session rule for the subject default to
    // BOTH when there is an afternoon session, MORNING_ONLY otherwise.
    val grade = classes.firstOrNull { it.id == assignment.classId }?.grade ?: 0
    val inherited = if (grade in 1..5) {
        // A grade 1-5 class takes the primary default only when no rule at all names the subject.
        // This also keeps such classes off the HDTN FIXED default in non-primary schools, while an
        // explicit rule still wins through subjectSessionRule.
        if (subjectSessionRules.none { it.subjectId == assignment.subjectId }) {
            SubjectSessionRule(
                assignment.subjectId,
                if (schedule.hasAfternoonSession) SubjectSessionMode.BOTH else SubjectSessionMode.MORNING_ONLY
            )
        } else {
            subjectSessionRule(assignment.subjectId)
        }
    } else {
        subjectSessionRule(assignment.subjectId)
    }
    val overrideMode = classRule?.sessionMode
    return if (overrideMode != null) {
        SubjectSessionRule(assignment.subjectId, overrideMode)
    } else {
        inherited
    }
}

/**
 * The session an assignment is pinned to by its shift-split group, or null when
 * the feature is off, no campus is resolvable, or no enabled group contains the
 * assignment's class.
 */
fun SchoolProject.shiftSplitSessionFor(assignment: TeachingAssignment): Session? {
    if (!shiftSplitEnabled) return null
    val group = shiftSplitGroupFor(assignment) ?: return null
    return if (assignment.subjectId in group.shiftedSubjectIds) {
        group.shiftedSession
    } else {
        group.otherSession
    }
}

/**
 * The group's other session for an assignment whose subject is not one of the
 * group's shifted subjects, or null if it is shifted or no group applies.
 */
fun SchoolProject.shiftSplitReservedSessionFor(assignment: TeachingAssignment): Session? {
    // The feature flag is checked inside shiftSplitGroupFor, so this is also null when shift
    // splitting is off.
    val group = shiftSplitGroupFor(assignment) ?: return null
    return if (assignment.subjectId in group.shiftedSubjectIds) {
        null
    } else {
        group.otherSession
    }
}

/**
 * True when a non-shifted assignment would go into the group's shifted session on
 * a day and session where the same class already has a lesson of a shifted subject.
 */
fun SchoolProject.shiftSplitFallbackBlocked(
    assignment: TeachingAssignment,
    dayOfWeek: Int,
    session: Session,
    placements: List<LessonPlacement>,
): Boolean {
    val group = shiftSplitGroupFor(assignment) ?: return false
    if (assignment.subjectId in group.shiftedSubjectIds) return false
    if (session != group.shiftedSession) return false
    val shiftedSubjectIds = group.shiftedSubjectIds
    // A placement whose assignment id matches no assignment never blocks, because a null lookup
    // fails the == true test. Each placement does a linear search over assignments.
    return placements.any { placement ->
        placement.dayOfWeek == dayOfWeek &&
            placement.session == session &&
            assignments.firstOrNull { it.id == placement.assignmentId }?.let {
                it.classId == assignment.classId && it.subjectId in shiftedSubjectIds
            } == true
    }
}

private fun SchoolProject.shiftSplitGroupFor(assignment: TeachingAssignment): ShiftSplitGroup? {
    if (!shiftSplitEnabled) return null
    val campusId = campusOf(assignment) ?: return null
    // If a class appears in several enabled groups on the same campus, the first group in the list
    // wins.
    return shiftSplitGroups.firstOrNull {
        it.enabled &&
            it.campusId == campusId &&
            assignment.classId in it.classIds
    }
}

fun SchoolProject.effectiveMaxPeriodsPerSession(assignment: TeachingAssignment): Int {
    // A per-class override, when set, replaces the assignment's own limit.
    return subjectClassRules.firstOrNull { it.subjectId == assignment.subjectId && it.classId == assignment.classId }
        ?.maxPeriodsPerSession
        ?: assignment.maxPeriodsPerSession
}

// Null when the assignment's subject/class rule doesn't set the weekly cap.
fun SchoolProject.effectiveMaxMorningPeriodsPerWeek(assignment: TeachingAssignment): Int? =
    subjectClassRules.firstOrNull { it.subjectId == assignment.subjectId && it.classId == assignment.classId }
        ?.maxMorningPeriodsPerWeek

/**
 * This is null when the subject/class rule doesn't set the afternoon cap.
 */
fun SchoolProject.effectiveMaxAfternoonPeriodsPerWeek(assignment: TeachingAssignment): Int? =
    subjectClassRules.firstOrNull { it.subjectId == assignment.subjectId && it.classId == assignment.classId }
        ?.maxAfternoonPeriodsPerWeek

fun SchoolProject.subjectUnavailableAt(assignment: TeachingAssignment, day: Int, session: Session, period: Int): Boolean =
    subjectUnavailableSlots.any { slot ->
        slot.subjectId == assignment.subjectId &&
            (slot.classId == null || slot.classId == assignment.classId) &&
            slot.dayOfWeek == day &&
            slot.session == session &&
            slot.period == period
    }

fun SchoolProject.subjectGroupRule(groupId: String): SubjectGroupRule =
    subjectGroupRules.firstOrNull { it.groupId == groupId } ?: SubjectGroupRule(groupId)

/**
 * When an assignment sits in more than one group, only the first is returned.
 */
fun SchoolProject.combinedGroupForAssignment(assignmentId: String): CombinedLessonGroup? =
    combinedLessonGroups.firstOrNull { assignmentId in it.assignmentIds }

fun newId(): String = UUID.randomUUID().toString()

fun sampleProject(): SchoolProject {
    val ss = listOf("6A", "6B", "7A", "7B", "8A", "8B", "9A", "9B", "10A", "10B")
    val classes = ss.map { code ->
        val grade = code.takeWhile(Char::isDigit).toInt()
        SchoolClass(code = code, grade = grade)
    }
    val teachers = listOf(
        Teacher(code = "A", fullName = "Nguyễn Văn A", shortName = "A"),
        Teacher(code = "B", fullName = "Trần Thị B", shortName = "B"),
        Teacher(code = "D", fullName = "Phạm Văn D", shortName = "D")
    )
    val subjects = listOf(
        Subject(code = "ChCờ", name = "Chào cờ"),
        Subject(code = "SHL", name = "Sinh hoạt lớp"),
        Subject(code = "Văn", name = "Ngữ văn"),
        Subject(code = "Toán", name = "Toán"),
        Subject(code = "Hóa", name = "Hóa học")
    )
    return SchoolProject(
        school = SchoolInfo(name = "Dự án TKB mẫu"),
        classes = classes,
        teachers = teachers,
        subjects = subjects
    )
}
