/*
 * Adds a tie-break on task span to an existing lesson task ordering.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.solver.BasicTimetableSolver.LessonTask

import kotlin.comparisons.compareValues

internal class SpanThenComparator(
    private val previous: Comparator<LessonTask>
) : Comparator<LessonTask> {
    override fun compare(a: LessonTask, b: LessonTask): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        // Reversed arguments place the larger span first whenever previous reports a tie.
        return compareValues(b.span, a.span)
    }
}
