/*
 * Adds a tie-break on the primary assignment's weekly periods to an existing task ordering.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.solver.BasicTimetableSolver.LessonTask

import kotlin.comparisons.compareValues

internal class PeriodsPerWeekThenComparator(private val previous: Comparator<LessonTask>) : Comparator<LessonTask> {
    override fun compare(a: LessonTask, b: LessonTask): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        // This is reached only when previous ties, and then more periods per week sort first.
        return compareValues(b.primary.periodsPerWeek, a.primary.periodsPerWeek)
    }
}
