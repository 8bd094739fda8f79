package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/** Nhóm môn học. */
@Serializable
data class SubjectGroup(
    val id: String = newId(),
    val name: String,
    val subjectIds: List<String>,
)
