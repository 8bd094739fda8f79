/*
 * Describes a serializable timetable layout and tests whether a day, session and period fit within
 * it.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleConfig(
    val teachingDays: List<Int> = listOf(2, 3, 4, 5, 6, 7),
    val morningPeriods: Int = 5,
    val afternoonPeriods: Int = 5,
    val hasAfternoonSession: Boolean = true,
) {
    fun allowsSlot(day: Int, session: Session, period: Int): Boolean {
        // Periods start at 1, so period 0 is rejected for either session.
        if (day !in teachingDays || period < 1) return false
        return when (session) {
            Session.MORNING -> period <= morningPeriods
            Session.AFTERNOON -> hasAfternoonSession && period <= afternoonPeriods
        }
    }
}
