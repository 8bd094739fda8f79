package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement

import kotlin.collections.Grouping

/**
 * Groups placements by assignmentId; eachCount, for example, yields placements per assignment.
 */
private class PlacementAssignmentGrouping(
    private val source: Iterable<LessonPlacement>
) : Grouping<LessonPlacement, String> {
    override fun sourceIterator(): Iterator<LessonPlacement> = source.iterator()
    override fun keyOf(element: LessonPlacement): String = element.assignmentId
}
