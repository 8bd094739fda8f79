/*
 * Plain data record of timetable quality counters and a combined penalty, with no logic.
 */
package com.evvilor.tuantkb.solver

data class TimetableQualityKpis(
    val classGaps: Int,
    val teacherGaps: Int,
    val teacherWorkingSessions: Int,
    val teacherWorkingDays: Int,
    val teacherFullDaysOff: Int,
    val teacherEdgeLessons: Int,
    val frontLoadScore: Int,
    val totalPenalty: Int
)
