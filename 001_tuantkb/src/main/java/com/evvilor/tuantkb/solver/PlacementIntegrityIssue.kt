/*
 * Reports one placement integrity problem; the assignment id and period counts are nullable.
 */
package com.evvilor.tuantkb.solver

data class PlacementIntegrityIssue(
    val assignmentId: String?,
    val requiredPeriods: Int?,
    val actualPeriods: Int?,
    val detail: String
)
