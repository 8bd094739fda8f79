/*
 * Serializable record linking a class and subject to teachers, an optional room and weekly period
 * limits; id defaults to newId().
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

@Serializable
data class TeachingAssignment(
    val id: String = newId(),
    val classId: String,
    val subjectId: String,
    val teacherIds: List<String>,
    val roomId: String? = null,
    val periodsPerWeek: Int,
    val maxPeriodsPerSession: Int = 1,
)
