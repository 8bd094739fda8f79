package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.solver.BasicTimetableSolver.Quadruple

import kotlin.collections.Grouping

/**
 * Keys combine assignment, day, session and period, matched through Quadruple's equals and
 * hashCode; a group larger than one repeats a slot.
 */
private class PlacementSlotGrouping(
    private val source: Iterable<LessonPlacement>
) : Grouping<LessonPlacement, Quadruple<String, Int, Session, Int>> {
    override fun sourceIterator(): Iterator<LessonPlacement> = source.iterator()
    override fun keyOf(element: LessonPlacement): Quadruple<String, Int, Session, Int> =
        Quadruple(element.assignmentId, element.dayOfWeek, element.session, element.period)
}
