/*
 * Compares triples by their third element alone and wraps no other comparator, so it can sit at
 * the base of a chain.
 */
package com.evvilor.tuantkb.solver

import java.util.Comparator

import kotlin.Triple

internal class CampusTravelOrderThird : Comparator<Triple<PlacementMove, Any, Comparable<*>>> {
    /**
     * The cast is unchecked, so third elements of mismatched types make compareTo throw
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun compare(
        a: Triple<PlacementMove, Any, Comparable<*>>,
        b: Triple<PlacementMove, Any, Comparable<*>>,
    ) = compareValues(
        a.third as Comparable<Any>,
        b.third as Comparable<Any>,
    )
}
