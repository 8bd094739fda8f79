/*
 * Tie-breaker that puts higher periods first when the wrapped comparator returns zero; period 5
 * precedes period 2.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import java.util.Comparator

internal class LargeNeighborhoodRepairPeriodComparator<T>(private val source: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = source.compare(a, b).takeIf { it != 0 } ?: compareValues((b as LessonPlacement).period, (a as LessonPlacement).period)
}
