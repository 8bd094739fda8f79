/*
 * Adds a tie-break on solver-computed pressure for the given project to another task comparator's
 * order.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.solver.BasicTimetableSolver.LessonTask

import kotlin.comparisons.compareValues

internal class SolvePressureComparator(
    private val previous: Comparator<LessonTask>,
    private val solver: BasicTimetableSolver,
    private val project: SchoolProject
) : Comparator<LessonTask> {
    override fun compare(a: LessonTask, b: LessonTask): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        val pressureA = solver.taskPressure(project, a)
        val pressureB = solver.taskPressure(project, b)
        // Comparing b's pressure before a's puts the higher-pressure task first, so pressure 5
        // precedes pressure 2.
        return compareValues(pressureB, pressureA)
    }
}
