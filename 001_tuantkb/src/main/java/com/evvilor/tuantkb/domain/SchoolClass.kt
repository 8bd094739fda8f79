/*
 * Serializable school class record that fills in a default id, display name and campus.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/**
 * displayName falls back to code; newId is called once per new instance.
 */
@Serializable
data class SchoolClass(
    val id: String = newId(),
    val code: String,
    val grade: Int,
    val displayName: String = code,
    val campusId: String = DEFAULT_CAMPUS_ID,
)
