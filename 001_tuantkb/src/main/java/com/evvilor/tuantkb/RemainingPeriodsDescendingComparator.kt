/*
 * Puts unplaced lessons with more remaining periods first, because the arguments are swapped; for
 * example, 5 sorts before 2.
 */
package com.evvilor.tuantkb

internal class RemainingPeriodsDescendingComparator<T> : java.util.Comparator<Any?> {
  override fun compare(a: Any?, b: Any?): Int {
    return kotlin.comparisons.compareValues((b as
        com.evvilor.tuantkb.solver.UnplacedLesson).remainingPeriods, (a as
        com.evvilor.tuantkb.solver.UnplacedLesson).remainingPeriods)
  }
}
