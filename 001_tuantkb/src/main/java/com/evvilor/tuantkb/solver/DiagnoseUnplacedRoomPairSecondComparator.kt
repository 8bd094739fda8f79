/*
 * Sorts pairs by Int second, descending: (x, 3) follows (y, 5).
 */
package com.evvilor.tuantkb.solver

import java.util.Comparator

internal class DiagnoseUnplacedRoomPairSecondComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Pair<*, Int>).second, (a as Pair<*, Int>).second)
}
