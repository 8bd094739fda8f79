/*
 * Serializable record tying a subject, an optional class, a day, a session and a period together.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/**
 * Decoding requires subjectId, dayOfWeek, session and period, while a missing id or classId takes
 * its default.
 */
@Serializable
data class SubjectUnavailableSlot(
    val id: String = newId(),
    val subjectId: String,
    val classId: String? = null,
    val dayOfWeek: Int,
    val session: Session,
    val period: Int
)
