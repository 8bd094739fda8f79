/*
 * Lets Kotlin Grouping operations such as eachCount bucket lesson placements by assignmentId,
 * iterating source afresh on each call.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import kotlin.collections.Grouping

internal class BasicTimetableSolverCalculateUnplacedGrouping(private val source: Iterable<LessonPlacement>) : Grouping<LessonPlacement, String> {
    override fun sourceIterator(): Iterator<LessonPlacement> = source.iterator()
    override fun keyOf(it: LessonPlacement): String = it.assignmentId
}
