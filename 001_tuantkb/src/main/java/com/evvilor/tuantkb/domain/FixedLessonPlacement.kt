package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/**
 * A fixed (pre-set) placement: "put assignment X at this day/session/period".
 */
@Serializable
data class FixedLessonPlacement(
    val id: String = newId(),
    val assignmentId: String,
    val dayOfWeek: Int,
    val session: Session,
    val period: Int,
)
