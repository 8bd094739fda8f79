package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.Session

import kotlin.collections.Grouping

/**
 * Key is day and session only, so every period of that half-day lands in one group.
 */
class TimetableEditorValidateAdvancedConstraintsLambda37GroupingBy1(private val source: Iterable<LessonPlacement>) : Grouping<LessonPlacement, Pair<Int, Session>> {
    override fun sourceIterator(): Iterator<LessonPlacement> = source.iterator()
    override fun keyOf(element: LessonPlacement): Pair<Int, Session> = Pair(element.dayOfWeek, element.session)
}
