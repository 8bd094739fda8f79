/*
 * One weekly grid cell: day number, session and period.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.Session

data class TimetableSlot(
    val dayOfWeek: Int,
    val session: Session,
    val period: Int
)
