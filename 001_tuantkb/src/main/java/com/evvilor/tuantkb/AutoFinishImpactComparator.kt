/*
 * Orders relief options by ascending impact order, so an option whose impact order is 0 sorts
 * before one with 2.
 */
package com.evvilor.tuantkb

internal class AutoFinishImpactComparator<T> : java.util.Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    return kotlin.comparisons.compareValues((a as
        com.evvilor.tuantkb.BottleneckReliefOption).impact.order, (b as
        com.evvilor.tuantkb.BottleneckReliefOption).impact.order)
  }
}
