/*
 * Chains onto a base comparator and compares relief option titles only when the base comparison
 * returns 0, for example two options with equal impact.
 */
package com.evvilor.tuantkb

internal class ReliefOptionsTitleComparator<T>(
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
