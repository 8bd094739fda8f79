/*
 * Works out how many of one teacher's weekly periods can be placed in the timetable. Each
 * assignment period becomes a unit, and the periods of a combined lesson group share one unit.
 * Units are matched to day, session and period slots twice: once with the teacher's own
 * unavailable slots in force and once with them ignored. A separate upper bound on the periods the
 * teacher can personally teach comes from their load rules. Analysis compares these counts to flag
 * saturation and to tell whether the teacher's own time off is what stops a full placement.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.SubjectSessionMode
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.effectiveSubjectSessionRule
import com.evvilor.tuantkb.domain.subjectUnavailableAt
import com.evvilor.tuantkb.domain.teacherLoadRule

/**
 * Holds no state, so every call rebuilds units, slots and edges from the project.
 */
object TeacherFeasibilityAnalyzer {

    data class Analysis(
        val teacherId: String,
        val requiredPeriods: Int,
        val personalCapacityStrict: Int,
        val strictMatchedPeriods: Int,
        val relaxedTeacherOffMatchedPeriods: Int,
        val strictPlan: List<PlannedUnit>,
        val relaxedPlan: List<PlannedUnit>,
    ) {
        /**
         * This is negative when the teacher has more required periods than personal capacity.
         */
        val sparePersonalSlots: Int get() = personalCapacityStrict - requiredPeriods
        /**
         * With zero or negative capacity the ratio is pinned at 1.0, which avoids a division by
         * zero and counts the teacher as fully loaded.
         */
        val loadRatio: Double get() = if (personalCapacityStrict <= 0) 1.0 else requiredPeriods.toDouble() / personalCapacityStrict.toDouble()
        /**
         * For example, 24 required out of 30 gives a ratio of 0.80 and is saturated, and 10 out of
         * 12 leaves 2 spare and is also saturated. A teacher with no required periods is never
         * saturated.
         */
        val isSaturated: Boolean get() = requiredPeriods > 0 && (loadRatio >= 0.80 || sparePersonalSlots <= 3)
        val strictFeasible: Boolean get() = strictMatchedPeriods >= requiredPeriods
        val relaxedFeasible: Boolean get() = relaxedTeacherOffMatchedPeriods >= requiredPeriods
        /**
         * True only when full placement fails with the teacher's own unavailability in force but
         * succeeds once it is ignored.
         */
        val teacherOffIsBottleneck: Boolean get() = !strictFeasible && relaxedFeasible
    }

    data class PlannedUnit(
        val unit: MatchUnit,
        val slot: SlotKey,
    )

    data class SlotKey(
        val day: Int,
        val session: Session,
        val period: Int,
    )

    /**
     * Stands for one weekly period to place. For a combined group it carries every class's
     * assignment, so all of them must accept the same slot.
     */
    data class MatchUnit(
        val key: String,
        val assignmentIds: Set<String>,
        val classIds: Set<String>,
        val assignments: List<TeachingAssignment>,
    )

    /**
     * Returns one Analysis per teacher, in the order of project.teachers.
     */
    fun analyzeAll(project: SchoolProject): List<Analysis> = project.teachers.map { analyze(project, it.id) }

    fun analyze(project: SchoolProject, teacherId: String): Analysis {
        val units = buildUnits(project, teacherId)
        // Both passes use the same units. The relaxed pass drops only this teacher's unavailable
        // slots, so co-teachers' unavailability still applies.
        val strict = maximumMatching(project, teacherId, units, respectTargetTeacherUnavailable = true)
        val relaxed = maximumMatching(project, teacherId, units, respectTargetTeacherUnavailable = false)
        return Analysis(
            teacherId = teacherId,
            requiredPeriods = units.size,
            personalCapacityStrict = personalCapacity(project, teacherId, respectTargetTeacherUnavailable = true),
            strictMatchedPeriods = strict.size,
            relaxedTeacherOffMatchedPeriods = relaxed.size,
            strictPlan = strict,
            relaxedPlan = relaxed,
        )
    }

    /**
     * Combined groups are expanded first. Their assignment ids are recorded in groupedIds so that
     * the per-assignment loop below does not count those periods a second time.
     */
    private fun buildUnits(project: SchoolProject, teacherId: String): List<MatchUnit> {
        val assignmentsById = project.assignments.associateBy { it.id }
        val groupedIds = mutableSetOf<String>()
        val out = mutableListOf<MatchUnit>()

        project.combinedLessonGroups.forEach { group ->
            val assignments = group.assignmentIds.mapNotNull { assignmentsById[it] }
            // Group ids that resolve to no assignment are dropped. A group is skipped unless at
            // least one of its resolved assignments lists this teacher.
            if (assignments.isEmpty() || assignments.none { it.teacherIds.contains(teacherId) }) return@forEach
            groupedIds += assignments.map { it.id }
            // The period count is taken from the group's first assignment only. For example, two
            // assignments with 3 periods each give 3 shared units, not 6, and a negative count
            // gives none.
            val periods = assignments.first().periodsPerWeek.coerceAtLeast(0)
            repeat(periods) { index ->
                out += MatchUnit(
                    key = "G:${group.id}:$index",
                    assignmentIds = assignments.map { it.id }.toSet(),
                    classIds = assignments.map { it.classId }.toSet(),
                    assignments = assignments,
                )
            }
        }

        // The index in each key keeps the keys of one assignment's periods distinct, for example
        // A:x:0, A:x:1 and A:x:2.
        project.assignments
            .filter { it.teacherIds.contains(teacherId) && it.id !in groupedIds }
            .forEach { assignment ->
                repeat(assignment.periodsPerWeek.coerceAtLeast(0)) { index ->
                    out += MatchUnit(
                        key = "A:${assignment.id}:$index",
                        assignmentIds = setOf(assignment.id),
                        classIds = setOf(assignment.classId),
                        assignments = listOf(assignment),
                    )
                }
            }
        return out
    }

    /**
     * Slots are ordered by day, then the morning periods, then the afternoon periods when that
     * session exists. A slot's index in this list is its identity in the matching.
     */
    private fun allSlots(project: SchoolProject): List<SlotKey> = buildList {
        project.schedule.teachingDays.forEach { day ->
            (1..project.schedule.morningPeriods).forEach { period -> add(SlotKey(day, Session.MORNING, period)) }
            if (project.schedule.hasAfternoonSession) {
                (1..project.schedule.afternoonPeriods).forEach { period -> add(SlotKey(day, Session.AFTERNOON, period)) }
            }
        }
    }

    private fun sessionAllowed(project: SchoolProject, assignment: TeachingAssignment, slot: SlotKey): Boolean {
        val rule = project.effectiveSubjectSessionRule(assignment)
        return when (rule.mode) {
            SubjectSessionMode.MORNING_ONLY -> slot.session == Session.MORNING
            SubjectSessionMode.AFTERNOON_ONLY -> slot.session == Session.AFTERNOON
            SubjectSessionMode.BOTH -> true
            // In FIXED mode a session is allowed only if the rule reserves a positive number of
            // periods for it.
            SubjectSessionMode.FIXED -> if (slot.session == Session.MORNING) rule.morningPeriods > 0 else rule.afternoonPeriods > 0
        }
    }

    /**
     * A slot is allowed only if every assignment in the unit passes each check: session mode,
     * class, room, subject and teacher unavailability. The first failure returns false.
     */
    private fun staticUnitAllows(
        project: SchoolProject,
        teacherId: String,
        unit: MatchUnit,
        slot: SlotKey,
        respectTargetTeacherUnavailable: Boolean,
    ): Boolean {
        unit.assignments.forEach { assignment ->
            if (!sessionAllowed(project, assignment, slot)) return false
            if (project.classUnavailableSlots.any { it.classId == assignment.classId && it.dayOfWeek == slot.day && it.session == slot.session && it.period == slot.period }) return false
            // A null or blank room means no room restriction applies.
            if (!assignment.roomId.isNullOrBlank()) {
                if (project.roomUnavailableSlots.any { it.roomId == assignment.roomId && it.dayOfWeek == slot.day && it.session == slot.session && it.period == slot.period }) return false
            }
            if (project.subjectUnavailableAt(assignment, slot.day, slot.session, slot.period)) return false
            assignment.teacherIds.forEach { assignmentTeacherId ->
                if (!respectTargetTeacherUnavailable && assignmentTeacherId == teacherId) return@forEach
                if (project.teacherUnavailableSlots.any { it.teacherId == assignmentTeacherId && it.dayOfWeek == slot.day && it.session == slot.session && it.period == slot.period }) return false
            }
        }
        return true
    }

    /**
     * Edges reflect only the static slot restrictions in staticUnitAllows. Load limits are handled
     * separately by personalCapacity, so the two results are independent bounds.
     */
    private fun maximumMatching(
        project: SchoolProject,
        teacherId: String,
        units: List<MatchUnit>,
        respectTargetTeacherUnavailable: Boolean,
    ): List<PlannedUnit> {
        if (units.isEmpty()) return emptyList()
        val slots = allSlots(project)
        val edges = units.map { unit ->
            slots.indices.filter { idx -> staticUnitAllows(project, teacherId, unit, slots[idx], respectTargetTeacherUnavailable) }
        }
        // Units with the fewest allowed slots are tried first. Each unit gets a fresh seen array,
        // so the search can revisit slots for every new unit.
        val order = units.indices.sortedBy { edges[it].size }
        val slotToUnit = IntArray(slots.size) { -1 }

        // Augmenting-path search for bipartite matching of units to slots.
        fun dfs(unitIndex: Int, seen: BooleanArray): Boolean {
            edges[unitIndex].forEach { slotIndex ->
                if (seen[slotIndex]) return@forEach
                seen[slotIndex] = true
                val prev = slotToUnit[slotIndex]
                if (prev == -1 || dfs(prev, seen)) {
                    slotToUnit[slotIndex] = unitIndex
                    return true
                }
            }
            return false
        }

        order.forEach { unitIndex -> dfs(unitIndex, BooleanArray(slots.size)) }
        // Matched pairs come out in slot order. Units that found no slot do not appear, so the
        // list size is the matched count.
        return slotToUnit.withIndex()
            .filter { it.value >= 0 }
            .map { (slotIndex, unitIndex) -> PlannedUnit(units[unitIndex], slots[slotIndex]) }
    }

    /**
     * Each day's session capacity is the number of available periods, capped by
     * maxPeriodsPerSession when it is set. Each load rule then adds a bound to caps.
     */
    private fun personalCapacity(project: SchoolProject, teacherId: String, respectTargetTeacherUnavailable: Boolean): Int {
        data class SessionCap(val day: Int, val session: Session, val capacity: Int)

        val rule = project.teacherLoadRule(teacherId)
        val baseRows = buildList {
            project.schedule.teachingDays.forEach { day ->
                val morning = (1..project.schedule.morningPeriods).count { period ->
                    !respectTargetTeacherUnavailable ||
                        project.teacherUnavailableSlots.none { it.teacherId == teacherId && it.dayOfWeek == day && it.session == Session.MORNING && it.period == period }
                }.let { minOf(it, rule.maxPeriodsPerSession ?: project.schedule.morningPeriods) }
                add(SessionCap(day = day, session = Session.MORNING, capacity = morning))
                if (project.schedule.hasAfternoonSession) {
                    val afternoon = (1..project.schedule.afternoonPeriods).count { period ->
                        !respectTargetTeacherUnavailable ||
                            project.teacherUnavailableSlots.none { it.teacherId == teacherId && it.dayOfWeek == day && it.session == Session.AFTERNOON && it.period == period }
                    }.let { minOf(it, rule.maxPeriodsPerSession ?: project.schedule.afternoonPeriods) }
                    add(SessionCap(day = day, session = Session.AFTERNOON, capacity = afternoon))
                }
            }
        }
        // Each load rule yields an upper bound; the capacity is the tightest one.
        val caps = mutableListOf<Int>()
        caps += baseRows.sumOf { it.capacity }
        // take(max) keeps the largest sessions, which gives the most generous total the limit
        // allows. For example, 5 mornings of 4 periods each and a limit of 3 sessions give 12,
        // against a base of 20, so the capacity is 12.
        rule.maxSessionsPerWeek?.let { caps += baseRows.map { row -> row.capacity }.sortedDescending().take(it).sum() }
        // Only morning sessions are limited here, and every afternoon session still counts in
        // full. The afternoon rule below mirrors this.
        rule.maxMorningSessionsPerWeek?.let { max ->
            val morning = baseRows.filter { it.session == Session.MORNING }.map { it.capacity }.sortedDescending().take(max).sum()
            val afternoon = baseRows.filter { it.session == Session.AFTERNOON }.sumOf { it.capacity }
            caps += morning + afternoon
        }
        rule.maxAfternoonSessionsPerWeek?.let { max ->
            val afternoon = baseRows.filter { it.session == Session.AFTERNOON }.map { it.capacity }.sortedDescending().take(max).sum()
            val morning = baseRows.filter { it.session == Session.MORNING }.sumOf { it.capacity }
            caps += afternoon + morning
        }
        // With one session per day, each day adds only its larger session. For example, a 4-period
        // morning and a 3-period afternoon add 4.
        if (rule.oneSessionPerDay) caps += baseRows.groupBy { it.day }.values.sumOf { rows -> rows.maxOfOrNull { it.capacity } ?: 0 }
        // Each day's capacity follows the oneSessionPerDay choice above, and only the largest
        // maxDays days are summed.
        rule.maxTeachingDaysPerWeek?.let { maxDays ->
            val dailyCaps = baseRows.groupBy { it.day }.values.map { rows ->
                if (rule.oneSessionPerDay) rows.maxOfOrNull { it.capacity } ?: 0 else rows.sumOf { it.capacity }
            }.sortedDescending()
            caps += dailyCaps.take(maxDays).sum()
        }
        return caps.minOrNull() ?: 0
    }
}
