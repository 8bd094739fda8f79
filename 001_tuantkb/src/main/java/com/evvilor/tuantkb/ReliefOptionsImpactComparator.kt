package com.evvilor.tuantkb

/**
 * Sorts BottleneckReliefOption values by ascending impact order, so the option with the lower
 * order value comes first.
 */
internal class ReliefOptionsImpactComparator<T> : java.util.Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    return kotlin.comparisons.compareValues((a as
        com.evvilor.tuantkb.BottleneckReliefOption).impact.order, (b as
        com.evvilor.tuantkb.BottleneckReliefOption).impact.order)
  }
}
