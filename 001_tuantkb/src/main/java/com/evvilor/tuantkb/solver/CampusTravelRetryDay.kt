/*
 * Adds one sort key to a wrapped comparator: the day of week of the first element's target slot,
 * used only when the wrapped comparator reports a tie.
 */
package com.evvilor.tuantkb.solver

import java.util.Comparator

import kotlin.Triple

internal class CampusTravelRetryDay(
    private val previous: Comparator<Triple<PlacementMove, Any, Comparable<*>>>,
) : Comparator<Triple<PlacementMove, Any, Comparable<*>>> {
    override fun compare(
        a: Triple<PlacementMove, Any, Comparable<*>>,
        b: Triple<PlacementMove, Any, Comparable<*>>,
    ): Int {
        val previousCompare = previous.compare(a, b)
        // A nonzero wrapped result always wins, so keys nearer the base of a chain take
        // precedence.
        return if (previousCompare != 0) previousCompare else compareValues(
            a.first.to.dayOfWeek,
            b.first.to.dayOfWeek,
        )
    }
}
