/*
 * Orders pairs by their Int second component, smallest first.
 */
package com.evvilor.tuantkb.solver

import java.util.Comparator

internal class GreedyFillSecondComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Pair<*, Int>).second, (b as Pair<*, Int>).second)
}
