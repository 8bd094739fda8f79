/*
 * Extends a task ordering with a tie-break on how many different teachers a lesson task involves.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.solver.BasicTimetableSolver.LessonTask

import kotlin.comparisons.compareValues

internal class DistinctTeacherCountThenComparator(
    private val previous: Comparator<LessonTask>
) : Comparator<LessonTask> {
    override fun compare(a: LessonTask, b: LessonTask): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        // Teacher ids are pooled over all of the task's assignments and deduplicated, so a teacher
        // on two assignments counts once.
        val leftCount = b.assignments.flatMap { it.teacherIds }.distinct().size
        val rightCount = a.assignments.flatMap { it.teacherIds }.distinct().size
        // The arguments are swapped, so the task with more teachers sorts first: a with 3 and b
        // with 1 gives compareValues(1, 3), which is -1.
        return compareValues(leftCount, rightCount)
    }
}
