/*
 * Serializable subject record holding an id, code and name.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/**
 * An omitted id, when constructing or decoding, comes from newId().
 */
@Serializable
data class Subject(
    val id: String = newId(),
    val code: String,
    val name: String,
)
