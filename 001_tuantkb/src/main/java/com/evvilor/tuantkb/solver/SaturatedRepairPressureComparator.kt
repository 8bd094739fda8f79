/*
 * Adds a tie-break on solver-computed task pressure within the given project to an existing task
 * ordering.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.solver.BasicTimetableSolver.LessonTask

import kotlin.comparisons.compareValues

internal class SaturatedRepairPressureComparator(
    private val previous: Comparator<LessonTask>,
    private val solver: BasicTimetableSolver,
    private val project: SchoolProject
) : Comparator<LessonTask> {
    override fun compare(a: LessonTask, b: LessonTask): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        // Pressure is recomputed on every tied comparison, and with b before a, higher pressure
        // sorts first.
        return compareValues(solver.taskPressure(project, b), solver.taskPressure(project, a))
    }
}
