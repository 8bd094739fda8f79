package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.Session

import kotlin.collections.Grouping

/**
 * Groups placements by day of week and session, so each key is one half-day across the timetable.
 */
private class ConstraintChangesGrouping(
    private val source: Iterable<LessonPlacement>,
) : Grouping<LessonPlacement, Pair<Int, Session>> {
    override fun sourceIterator(): Iterator<LessonPlacement> = source.iterator()

    override fun keyOf(element: LessonPlacement): Pair<Int, Session> {
        return element.dayOfWeek to element.session
    }
}
