/*
 * Used after a base comparator, this orders UnplacedLesson entries whose base comparison ties by
 * their assignment id, giving a stable, repeatable order.
 */
package com.evvilor.tuantkb

import com.evvilor.tuantkb.solver.UnplacedLesson

internal class AssignmentIdComparator<T>(
  private val base: java.util.Comparator<Any?>,
) : java.util.Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    val previousCompare = base.compare(a, b)
    return if (previousCompare != 0) previousCompare else
        kotlin.comparisons.compareValues((a as UnplacedLesson).assignment.id,
        (b as UnplacedLesson).assignment.id)
  }
}
