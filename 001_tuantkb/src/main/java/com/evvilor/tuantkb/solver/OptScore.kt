/*
 * Bundles nine integer counts, adding profile penalty and campus switches to the class-gap and
 * teacher measures.
 */
package com.evvilor.tuantkb.solver

data class OptScore(
    val classGaps: Int,
    val weekdayOrderViolations: Int,
    val teacherGaps: Int,
    val teacherWorkingSessions: Int,
    val teacherWorkingDays: Int,
    val teacherEdgeLessons: Int,
    val frontLoad: Int,
    val profilePenalty: Int,
    val campusSwitches: Int
)
