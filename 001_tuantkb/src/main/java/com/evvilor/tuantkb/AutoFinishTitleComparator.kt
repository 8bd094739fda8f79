/*
 * Chains onto a base comparator: only when it returns 0 are the two BottleneckReliefOption titles
 * compared, with natural string ordering.
 */
package com.evvilor.tuantkb

internal class AutoFinishTitleComparator<T>(
  private val base: java.util.Comparator<Any?>,
) : java.util.Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    val previousCompare = base.compare(a, b)
    return if (previousCompare != 0) previousCompare else
        kotlin.comparisons.compareValues((a as
        com.evvilor.tuantkb.BottleneckReliefOption).title, (b as
        com.evvilor.tuantkb.BottleneckReliefOption).title)
  }
}
