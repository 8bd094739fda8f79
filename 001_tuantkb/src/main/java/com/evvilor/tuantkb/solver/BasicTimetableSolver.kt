package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.solver.BasicTimetableSolver.Quadruple

import kotlin.collections.Grouping

class BasicTimetableSolver {
    data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

    /**
     * Reports duplicate placement ids, an assignment placed twice in one slot and more placements
     * than an assignment's periodsPerWeek. A partial timetable is not an issue. The texts depend
     * only on the input, so callers can compare them before and after an edit.
     */
    fun validatePlacementIntegrity(project: SchoolProject, placements: List<LessonPlacement>): List<PlacementIntegrityIssue> {
        val issues = mutableListOf<PlacementIntegrityIssue>()
        PlacementIdGrouping(placements).eachCount().filterValues { it > 1 }.toSortedMap().forEach { (id, count) ->
            issues += PlacementIntegrityIssue(null, null, null, "Mã tiết $id xuất hiện $count lần.")
        }
        PlacementSlotGrouping(placements).eachCount().filterValues { it > 1 }.forEach { (key, count) ->
            issues += PlacementIntegrityIssue(
                key.first,
                null,
                count,
                "${assignmentLabel(project, key.first)} bị xếp $count lần tại ${slotLabel(TimetableSlot(key.second, key.third, key.fourth))}."
            )
        }
        val counts = PlacementAssignmentGrouping(placements).eachCount()
        project.assignments.forEach { assignment ->
            val actual = counts[assignment.id] ?: 0
            if (actual > assignment.periodsPerWeek) {
                issues += PlacementIntegrityIssue(
                    assignment.id,
                    assignment.periodsPerWeek,
                    actual,
                    "${assignmentLabel(project, assignment.id)} có $actual tiết, vượt ${assignment.periodsPerWeek} tiết/tuần."
                )
            }
        }
        return issues
    }

    private fun assignmentLabel(project: SchoolProject, assignmentId: String): String {
        val assignment = project.assignments.firstOrNull { it.id == assignmentId } ?: return "PCGD $assignmentId"
        val subject = project.subjects.firstOrNull { it.id == assignment.subjectId }?.code ?: "môn"
        val schoolClass = project.classes.firstOrNull { it.id == assignment.classId }?.code ?: "lớp"
        return "$subject · lớp $schoolClass"
    }
}

/**
 * Groups placements by assignmentId; eachCount, for example, yields placements per assignment.
 */
private class PlacementAssignmentGrouping(
    private val source: Iterable<LessonPlacement>
) : Grouping<LessonPlacement, String> {
    override fun sourceIterator(): Iterator<LessonPlacement> = source.iterator()
    override fun keyOf(element: LessonPlacement): String = element.assignmentId
}

/**
 * Every grouping operation calls sourceIterator anew, so source must allow repeated iteration.
 */
private class PlacementIdGrouping(
    private val source: Iterable<LessonPlacement>
) : Grouping<LessonPlacement, String> {
    override fun sourceIterator(): Iterator<LessonPlacement> = source.iterator()
    override fun keyOf(element: LessonPlacement): String = element.id
}

/**
 * Keys combine assignment, day, session and period, matched through Quadruple's equals and
 * hashCode; a group larger than one repeats a slot.
 */
private class PlacementSlotGrouping(
    private val source: Iterable<LessonPlacement>
) : Grouping<LessonPlacement, Quadruple<String, Int, Session, Int>> {
    override fun sourceIterator(): Iterator<LessonPlacement> = source.iterator()
    override fun keyOf(element: LessonPlacement): Quadruple<String, Int, Session, Int> =
        Quadruple(element.assignmentId, element.dayOfWeek, element.session, element.period)
}
