/*
 * Records one teacher's id with gap count, working days and working sessions.
 */
package com.evvilor.tuantkb.solver

data class TeacherProblem(
    val teacherId: String,
    val gapCount: Int,
    val workingDays: Int,
    val workingSessions: Int
)
