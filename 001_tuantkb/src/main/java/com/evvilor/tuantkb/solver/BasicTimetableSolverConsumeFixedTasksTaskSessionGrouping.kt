/*
 * Groups fixed lesson placements by the pair of assignmentId and session, so two placements share
 * a bucket only when both match.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.FixedLessonPlacement
import com.evvilor.tuantkb.domain.Session
import kotlin.collections.Grouping

internal class BasicTimetableSolverConsumeFixedTasksTaskSessionGrouping(private val source: Iterable<FixedLessonPlacement>) : Grouping<FixedLessonPlacement, Pair<String, Session>> {
    override fun sourceIterator(): Iterator<FixedLessonPlacement> = source.iterator()
    /**
     * Pair equality is structural, so keys compare by both component values.
     */
    override fun keyOf(it: FixedLessonPlacement): Pair<String, Session> = it.assignmentId to it.session
}
