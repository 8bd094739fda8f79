/*
 * Pairs a teaching assignment with its remaining-period count; data-class equality compares both
 * fields.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.TeachingAssignment

data class UnplacedLesson(
    val assignment: TeachingAssignment,
    val remainingPeriods: Int,
)
