package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement

import kotlin.collections.Grouping

/**
 * Every grouping operation calls sourceIterator anew, so source must allow repeated iteration.
 */
private class PlacementIdGrouping(
    private val source: Iterable<LessonPlacement>
) : Grouping<LessonPlacement, String> {
    override fun sourceIterator(): Iterator<LessonPlacement> = source.iterator()
    override fun keyOf(element: LessonPlacement): String = element.id
}
