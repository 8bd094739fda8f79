/*
 * Wraps a comparator so that ties put lessons with more remaining periods first.
 */
package com.evvilor.tuantkb.solver

import java.util.Comparator

internal class ThenByDescendingRemainingPeriods<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        // The arguments are swapped to sort in descending order. For example, a=2 and b=5
        // remaining periods returns a positive value, so b sorts first.
        return if (previousCompare != 0) previousCompare else compareValues((b as UnplacedLesson).remainingPeriods, (a as UnplacedLesson).remainingPeriods)    }
}
