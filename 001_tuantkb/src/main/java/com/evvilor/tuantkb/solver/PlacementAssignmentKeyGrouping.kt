package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement

import kotlin.collections.Grouping

/**
 * Keys on assignmentId just as PlacementAssignmentGrouping does, so both give the same groups.
 */
private class PlacementAssignmentKeyGrouping(
    private val source: Iterable<LessonPlacement>
) : Grouping<LessonPlacement, String> {
    override fun sourceIterator(): Iterator<LessonPlacement> = source.iterator()
    override fun keyOf(element: LessonPlacement): String = element.assignmentId
}
