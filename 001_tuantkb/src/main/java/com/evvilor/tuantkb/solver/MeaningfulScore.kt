/*
 * Groups seven integer counts, from class gaps to teacher edge lessons, into one value-compared
 * record.
 */
package com.evvilor.tuantkb.solver

data class MeaningfulScore(
    val classGaps: Int,
    val weekdayOrderViolations: Int,
    val frontLoad: Int,
    val teacherGaps: Int,
    val teacherWorkingDays: Int,
    val teacherWorkingSessions: Int,
    val teacherEdgeLessons: Int
)
