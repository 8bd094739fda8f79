/*
 * Breaks ties left by the base comparator using lowercased room names, so "Lab" and "lab" still
 * compare equal.
 */
package com.evvilor.tuantkb

internal class SortRoomsNameComparator<T>(
  private val base: java.util.Comparator<Any?>,
) : java.util.Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    val previousCompare = base.compare(a, b)
    return if (previousCompare != 0) previousCompare else
        kotlin.comparisons.compareValues((a as com.evvilor.tuantkb.domain.Room).name.lowercase(),
        (b as com.evvilor.tuantkb.domain.Room).name.lowercase())
  }
}
