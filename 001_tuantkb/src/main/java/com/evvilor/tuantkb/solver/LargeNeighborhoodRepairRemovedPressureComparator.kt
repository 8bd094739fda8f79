/*
 * Wraps a source comparator for lesson tasks and, only where it ties, falls back to the solver's
 * pressure for each task in the project.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.SchoolProject
import java.util.Comparator

/**
 * On a source tie, higher taskPressure sorts first. The order matches
 * LargeNeighborhoodRepairPressureComparator.
 */
internal class LargeNeighborhoodRepairRemovedPressureComparator<T>(private val source: Comparator<T>, private val solver: BasicTimetableSolver, private val project: SchoolProject) : Comparator<T> {
    /**
     * Non-LessonTask elements throw ClassCastException, but only when the source returns 0.
     */
    override fun compare(a: T, b: T): Int = source.compare(a, b).takeIf { it != 0 } ?: compareValues(solver.taskPressure(project, (b as BasicTimetableSolver.LessonTask)), solver.taskPressure(project, (a as BasicTimetableSolver.LessonTask)))
}
