/*
 * Orders relief options by ascending impact order; casting each argument means any element that is
 * not a BottleneckReliefOption throws.
 */
package com.evvilor.tuantkb

internal class ApplyReliefsImpactComparator<T> : java.util.Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    return kotlin.comparisons.compareValues((a as
        com.evvilor.tuantkb.BottleneckReliefOption).impact.order, (b as
        com.evvilor.tuantkb.BottleneckReliefOption).impact.order)
  }
}
