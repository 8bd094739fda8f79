/*
 * Orders indexes into pending by how many slots canPlace accepts for that task against the current
 * placements, fewest first.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import java.util.Comparator

internal class GreedyFillSlotCountComparator<T>(private val slots: List<BasicTimetableSolver.Slot>, private val solver: BasicTimetableSolver, private val project: SchoolProject, private val assignmentsById: Map<String, TeachingAssignment>, private val pending: List<BasicTimetableSolver.LessonTask>, private val placements: List<LessonPlacement>) : Comparator<T> {
    /**
     * Both counts are recomputed on every comparison, so each compare makes two passes over slots;
     * with counts 2 and 7, index a sorts first.
     */
    override fun compare(a: T, b: T): Int = compareValues(slots.count { slot -> solver.canPlace(project, assignmentsById, pending[(a as Int)], slot, placements) }, slots.count { slot -> solver.canPlace(project, assignmentsById, pending[(b as Int)], slot, placements) })
}
