/*
 * Serializable record of a class's blocked period, located by day, session and period, with id and
 * level defaulted.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

@Serializable
data class ClassUnavailableSlot(
    val id: String = newId(),
    val classId: String,
    val dayOfWeek: Int,
    val session: Session,
    val period: Int,
    val level: AvailabilityLevel = AvailabilityLevel.UNAVAILABLE,
)
