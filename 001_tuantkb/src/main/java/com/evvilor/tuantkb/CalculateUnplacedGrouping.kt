/*
 * Exposes lesson placements as a Kotlin Grouping keyed by assignment id, so callers can count or
 * fold placements per assignment.
 */
package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.LessonPlacement

internal class CalculateUnplacedGrouping(
  private val source: Iterable<LessonPlacement>,
) : Grouping<LessonPlacement, String> {
  /**
   * A fresh iterator is taken from the source each time the grouping is evaluated.
   */
  override fun sourceIterator(): Iterator<LessonPlacement> {
    return source.iterator()
  }

  override fun keyOf(element: LessonPlacement): String {
    return element.assignmentId
  }
}
