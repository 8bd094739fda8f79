/*
 * Tie-breaker over indexes into pending: when source returns zero, the task with the higher
 * taskPressure sorts first.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.SchoolProject
import java.util.Comparator

internal class GreedyFillPressureThenByComparator<T>(private val source: Comparator<T>, private val solver: BasicTimetableSolver, private val project: SchoolProject, private val pending: List<BasicTimetableSolver.LessonTask>) : Comparator<T> {
    /**
     * Elements are Int indexes, not tasks, and each comparison recomputes both pressures through
     * solver.
     */
    override fun compare(a: T, b: T): Int = source.compare(a, b).takeIf { it != 0 } ?: compareValues(solver.taskPressure(project, pending[(b as Int)]), solver.taskPressure(project, pending[(a as Int)]))
}
