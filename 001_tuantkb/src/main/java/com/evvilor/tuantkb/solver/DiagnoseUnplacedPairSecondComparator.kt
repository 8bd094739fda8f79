/*
 * Orders pairs by their Int second component, largest first.
 */
package com.evvilor.tuantkb.solver

import java.util.Comparator

internal class DiagnoseUnplacedPairSecondComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Pair<*, Int>).second, (a as Pair<*, Int>).second)
}
