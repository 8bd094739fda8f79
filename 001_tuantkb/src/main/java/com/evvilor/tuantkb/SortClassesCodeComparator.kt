/*
 * Compares school classes by their lowercased code, so "10a" and "10A" tie and neither is placed
 * first.
 */
package com.evvilor.tuantkb

internal class SortClassesCodeComparator<T> : java.util.Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    return kotlin.comparisons.compareValues((a as com.evvilor.tuantkb.domain.SchoolClass).code.lowercase(),
        (b as com.evvilor.tuantkb.domain.SchoolClass).code.lowercase())
  }
}
