/*
 * Breaks ties left by the base comparator using option titles, so two options with equal impact
 * order fall back to alphabetical title order.
 */
package com.evvilor.tuantkb

internal class ApplyReliefsTitleComparator<T>(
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
