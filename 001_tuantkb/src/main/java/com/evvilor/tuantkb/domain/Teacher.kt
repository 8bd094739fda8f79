/*
 * Serializable teacher record; only code and fullName must be given, every other field has a
 * default.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/**
 * Each construction without an id gets a fresh newId() value.
 */
@Serializable
data class Teacher(
    val id: String = newId(),
    val code: String,
    val fullName: String,
    val shortName: String = "",
    val secondaryCode: String = "",
    val department: String = "",
    val standardPeriods: Int? = null,
    val note: String = "",
    val campusLabels: List<String> = emptyList(),
)
