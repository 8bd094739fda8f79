/*
 * Extends a previous comparator of unplaced lessons with a tie-break on teacher load, counted
 * afresh from the project's assignments on every tied comparison.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.SchoolProject
import java.util.Comparator

internal class ThenByDescendingTeacherLoad<T>(
    private val previous: Comparator<T>
,
    private val project: SchoolProject
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Each tie rescans all project assignments once per teacher of both lessons, so sorting
        // cost grows with the number of assignments.
        val previousCompare = previous.compare(a, b)
        // Tie-break sums the assignments naming each of the lesson's teachers, e.g. 3 + 2 = 5.
        // Higher sums sort first.
        return if (previousCompare != 0) previousCompare else compareValues((b as UnplacedLesson).assignment.teacherIds.sumOf { teacherId -> project.assignments.count { it.teacherIds.contains(teacherId) } }, (a as UnplacedLesson).assignment.teacherIds.sumOf {
            teacherId -> project.assignments.count { it.teacherIds.contains(teacherId) } })    }
}
