package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.SchoolProject
import java.util.Comparator

internal class ThenByDescendingTeacherLoad<T>(
    private val thisThenByDescending: Comparator<T>
,
    private val projectInlined: SchoolProject
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thisThenByDescending.compare(a, b)
        // Tie-break sums the assignments naming each of the lesson's teachers, e.g. 3 + 2 = 5.
        // Higher sums sort first.
        return if (previousCompare != 0) previousCompare else compareValues((b as UnplacedLesson).assignment.teacherIds.sumOf { teacherId -> projectInlined.assignments.count { it.teacherIds.contains(teacherId) } }, (a as UnplacedLesson).assignment.teacherIds.sumOf {
            teacherId -> projectInlined.assignments.count { it.teacherIds.contains(teacherId) } })    }
}
