/*
 * Compares rooms by their lowercased code, so codes that differ only in letter case are treated as
 * equal.
 */
package com.evvilor.tuantkb

internal class SortRoomsCodeComparator<T> : java.util.Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    return kotlin.comparisons.compareValues((a as com.evvilor.tuantkb.domain.Room).code.lowercase(),
        (b as com.evvilor.tuantkb.domain.Room).code.lowercase())
  }
}
