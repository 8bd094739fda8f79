/*
 * Serializable entry that sets one room's weekday, session and period slot to an availability
 * level.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

@Serializable
data class RoomUnavailableSlot(
    val id: String = newId(),
    val roomId: String,
    val dayOfWeek: Int,
    val session: Session,
    val period: Int,
    val level: AvailabilityLevel = AvailabilityLevel.UNAVAILABLE,
)
