/*
 * Serializable record of one teacher period, given by day, session and period number. Its
 * availability level defaults to UNAVAILABLE.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

@Serializable
data class TeacherUnavailableSlot(
    val id: String = newId(),
    val teacherId: String,
    val dayOfWeek: Int,
    val session: Session,
    val period: Int,
    val level: AvailabilityLevel = AvailabilityLevel.UNAVAILABLE
)
