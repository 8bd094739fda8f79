/*
 * Serializable record naming a list of assignment ids; id defaults to newId().
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

@Serializable
data class CombinedLessonGroup(
    val id: String = newId(),
    val name: String,
    val assignmentIds: List<String>
)
