/*
 * Tie-breaker for placements: when source ties, later teaching days come first, by position in
 * project.schedule.teachingDays.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import java.util.Comparator

internal class LargeNeighborhoodRepairDayComparator<T>(private val source: Comparator<T>, private val project: SchoolProject) : Comparator<T> {
    /**
     * A day absent from teachingDays gets index -1, so it sorts after every listed day.
     */
    override fun compare(a: T, b: T): Int = source.compare(a, b).takeIf { it != 0 } ?: compareValues(project.schedule.teachingDays.indexOf((b as LessonPlacement).dayOfWeek), project.schedule.teachingDays.indexOf((a as LessonPlacement).dayOfWeek))
}
