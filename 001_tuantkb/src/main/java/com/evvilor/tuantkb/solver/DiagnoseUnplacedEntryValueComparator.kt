/*
 * Orders map entries by their Int value, largest first, because b's value is compared to a's.
 */
package com.evvilor.tuantkb.solver

import java.util.Comparator
import java.util.Map

internal class DiagnoseUnplacedEntryValueComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Map.Entry<*, Int>).value, (a as Map.Entry<*, Int>).value)
}
