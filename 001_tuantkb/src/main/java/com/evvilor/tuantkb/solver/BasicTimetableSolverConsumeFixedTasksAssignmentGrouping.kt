/*
 * Groups fixed lesson placements by assignmentId for Kotlin Grouping operations, so an aggregation
 * like eachCount yields one entry per assignment.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.FixedLessonPlacement
import kotlin.collections.Grouping

internal class BasicTimetableSolverConsumeFixedTasksAssignmentGrouping(private val source: Iterable<FixedLessonPlacement>) : Grouping<FixedLessonPlacement, String> {
    override fun sourceIterator(): Iterator<FixedLessonPlacement> = source.iterator()
    override fun keyOf(it: FixedLessonPlacement): String = it.assignmentId
}
