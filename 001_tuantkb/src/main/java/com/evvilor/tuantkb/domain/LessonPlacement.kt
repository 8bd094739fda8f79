package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/**
 * Places an assignment at a given day of week, session and period.
 */
@Serializable
data class LessonPlacement(
    val id: String = newId(),
    val assignmentId: String,
    val dayOfWeek: Int,
    val session: Session,
    val period: Int,
)
