/*
 * A campus model plus SchoolProject extensions that find an assignment's campus through its class,
 * look up travel rules between campuses, and check placements against those rules.
 * campusPairAllowed is the core check. campusPlacementErrors applies it to every earlier–later
 * pair of placements and turns failures into messages. campusSwitchCount scores how often a
 * teacher changes campus within a session. forCampuses trims the project to selected campuses. All
 * of them read the project's classes, rooms, campusTravelRules and school.multipleCampuses flag.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable
import kotlin.math.abs

@Serializable
data class Campus(
    val id: String = DEFAULT_CAMPUS_ID, val name: String = "Cơ sở chính",
)

const val DEFAULT_CAMPUS_ID = "main"

/**
 * The first campus with a matching id wins, and an unknown id gives the unassigned label.
 */
fun SchoolProject.campusName(id: String) =
    campuses.firstOrNull { it.id == id }?.name ?: "Chưa gán cơ sở"

// Môn dạy của phân công thuộc lớp nào là dạy ở cơ sở đó.
fun SchoolProject.campusOf(assignment: TeachingAssignment): String? =
    classes.firstOrNull { it.id == assignment.classId }?.campusId

/**
 * Cặp cơ sở [a]–[b], bỏ qua chiều nhập. Không có dòng nào thì hai cơ sở khác nhau đều tồn tại
 * được coi là cần 1 tiết trống; còn lại trả null.
 */
fun SchoolProject.travelRule(a: String, b: String): CampusTravelRule? =
    campusTravelRules.firstOrNull {
        (it.fromCampusId == a && it.toCampusId == b) ||
            (it.fromCampusId == b && it.toCampusId == a)
    } ?: if (a != b && campuses.any { it.id == a } && campuses.any { it.id == b }) {
        // Two existing, distinct campuses with no stored rule get a rule that needs one free
        // period.
        CampusTravelRule(fromCampusId = a, toCampusId = b, mode = CampusTravelMode.FREE_PERIODS, freePeriods = 1)
    } else {
        // The same campus twice, or any unknown id, gives no rule.
        null
    }

/**
 * A teacher with no assignments maps to an empty set, and assignments whose class has no campus
 * are skipped.
 */
fun SchoolProject.teacherCampuses(): Map<String, Set<String>> =
    teachers.associate { teacher ->
        teacher.id to
            assignments
                .filter { teacher.id in it.teacherIds }
                .mapNotNull { campusOf(it) }
                .toSet()
    }

fun SchoolProject.roomCampusAllowed(a: TeachingAssignment): Boolean {
    val roomId = a.roomId ?: return true
    // An unknown room yields null, which passes only when the assignment's campus is also null.
    return rooms.firstOrNull { it.id == roomId }?.campusId == campusOf(a)
}

/** Cặp lớp có chung GV, cùng buổi ở hai cơ sở chỉ hợp lệ khi luật di chuyển cho phép. */
fun SchoolProject.campusPairAllowed(
    a: TeachingAssignment, aDay: Int, aSession: Session, aPeriod: Int,
    b: TeachingAssignment, bDay: Int, bSession: Session, bPeriod: Int,
): Boolean {
    // Lessons on different days or sessions, or with the feature off, never constrain each other.
    if (!school.multipleCampuses || aDay != bDay || aSession != bSession) return true
    if (a.teacherIds.none(b.teacherIds::contains)) return true

    // A missing campus on either side counts as a conflict, not a pass.
    val ca = campusOf(a) ?: return false
    val cb = campusOf(b) ?: return false
    if (ca == cb) return true
    // Two campuses in the same period are rejected before any rule is read.
    if (aPeriod == bPeriod) return false
    val rule = travelRule(ca, cb) ?: return false
    return when (rule.mode) {
        CampusTravelMode.CONSECUTIVE -> true
        CampusTravelMode.SAME_SESSION -> false
        // With freePeriods 1, periods 2 and 3 differ by 1, which is not above 1, so the pair is
        // rejected. Periods 2 and 4 differ by 2 and pass. A negative value is clamped to 0.
        CampusTravelMode.FREE_PERIODS -> abs(aPeriod - bPeriod) > rule.freePeriods.coerceAtLeast(0)
    }
}

fun SchoolProject.campusPlacementErrors(source: List<LessonPlacement>): List<String> {
    val map = assignments.associateBy { it.id }
    // The linked set drops duplicate messages and keeps them in first-seen order.
    val errors = linkedSetOf<String>()

    source.forEachIndexed { index, placement ->
        val a = map[placement.assignmentId] ?: return@forEachIndexed
        // The room check runs even when multiple campuses are off.
        if (!roomCampusAllowed(a)) {
            val className = classes.firstOrNull { it.id == a.classId }?.code
            errors += "Phòng chức năng khác cơ sở của lớp $className."
        }
        if (!school.multipleCampuses) return@forEachIndexed
        // Each placement is compared only with earlier ones, so each pair is checked once and the
        // earlier one is reported as the starting point.
        for (prevIndex in 0 until index) {
            val prev = source[prevIndex]
            val b = map[prev.assignmentId] ?: continue
            if (!campusPairAllowed(
                    a, placement.dayOfWeek, placement.session, placement.period,
                    b, prev.dayOfWeek, prev.session, prev.period,
                )
            ) {
                errors += campusTravelErrorMessage(a, placement, b, prev)
            }
        }
    }
    return errors.toList()
}

private fun SchoolProject.campusTravelErrorMessage(
    a: TeachingAssignment,
    aPlacement: LessonPlacement,
    b: TeachingAssignment,
    bPlacement: LessonPlacement,
): String {
    // The first teacher shared by both assignments is named, falling back to a generic label when
    // the name is missing or blank.
    val teacherId = a.teacherIds.intersect(b.teacherIds.toSet()).firstOrNull()
    val teacherName = teacherId
        ?.let { id -> teachers.firstOrNull { it.id == id } }
        ?.let(Teacher::timetableName)
        ?.takeIf { it.isNotBlank() }
        ?: "Giáo viên"
    val fromCampus = campusOf(b)?.let { campusName(it) } ?: "chưa gán cơ sở"
    val toCampus = campusOf(a)?.let { campusName(it) } ?: "chưa gán cơ sở"
    val first = projectPlacementLabel(bPlacement)
    val second = projectPlacementLabel(aPlacement)
    val rule = travelRule(campusOf(a).orEmpty(), campusOf(b).orEmpty())
    // With no resolvable rule the message asks for 1 period, and CONSECUTIVE or SAME_SESSION rules
    // still quote their freePeriods.
    val required = rule?.freePeriods?.coerceAtLeast(0) ?: 1
    return "$teacherName vi phạm di chuyển từ $fromCampus sang $toCampus: " +
        "$first → $second; cần cách ít nhất $required tiết trống giữa hai cơ sở."
}

private fun SchoolProject.projectPlacementLabel(placement: LessonPlacement): String {
    // Any session other than MORNING is labelled afternoon.
    val session = if (placement.session == Session.MORNING) "sáng" else "chiều"
    return "thứ ${placement.dayOfWeek}, $session, tiết ${placement.period}"
}

/** Số lần GV đổi cơ sở trong cùng buổi. Trả 0 nếu tính năng chưa bật. */
fun SchoolProject.campusSwitchCount(source: List<LessonPlacement>): Int {
    if (!school.multipleCampuses || !preferCampusConsolidation) return 0
    val map = assignments.associateBy { it.id }
    // For each teacher, lessons are grouped by day and session, sorted by period, and adjacent
    // campus changes are counted. Campuses A, B, A give 2. Lessons without a campus are dropped
    // first, so A, none, B gives 1.
    return teachers.sumOf { teacher ->
        source.filter { teacher.id in (map[it.assignmentId]?.teacherIds ?: emptyList()) }
            .groupBy { it.dayOfWeek to it.session }
            .values
            .sumOf { same ->
                same.sortedBy { it.period }
                    .mapNotNull { map[it.assignmentId]?.let { a -> campusOf(a) } }
                    .zipWithNext { before, after -> before != after }
                    .count { it }
            }
    }
}

/** Chỉ giữ dữ liệu thuộc các cơ sở đang chọn. */
fun SchoolProject.forCampuses(ids: Set<String>): SchoolProject {
    // An empty selection means no filter and returns the same project.
    if (ids.isEmpty()) return this
    val visibleClasses = classes.filter { it.campusId in ids }
    val classIds = visibleClasses.map { it.id }.toSet()
    val visibleAssignments = assignments.filter { it.classId in classIds }
    val assignmentIds = visibleAssignments.map { it.id }.toSet()
    // Teachers without any visible assignment are removed.
    val teacherIds = visibleAssignments.flatMap { it.teacherIds }.toSet()
    // The school name gains the selected campus names, while campuses and campusTravelRules are
    // kept whole.
    return copy(
        school = school.copy(
            name = "${school.name} — ${campuses.filter { it.id in ids }.joinToString { it.name }}",
        ),
        classes = visibleClasses,
        teachers = teachers.filter { it.id in teacherIds },
        rooms = rooms.filter { it.campusId in ids },
        assignments = visibleAssignments,
        fixedPlacements = fixedPlacements.filter { it.assignmentId in assignmentIds },
        placements = placements.filter { it.assignmentId in assignmentIds },
    )
}
