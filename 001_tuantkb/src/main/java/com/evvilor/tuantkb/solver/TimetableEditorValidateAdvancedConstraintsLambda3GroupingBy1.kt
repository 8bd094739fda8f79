package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.Session

import kotlin.collections.Grouping

/**
 * Groups placements by day and session; period is not in the key, so all periods of one half-day
 * share a group.
 */
class TimetableEditorValidateAdvancedConstraintsLambda3GroupingBy1(private val source: Iterable<LessonPlacement>) : Grouping<LessonPlacement, Pair<Int, Session>> {
    override fun sourceIterator(): Iterator<LessonPlacement> = source.iterator()
    override fun keyOf(element: LessonPlacement): Pair<Int, Session> = Pair(element.dayOfWeek, element.session)
}
