/*
 * Defines a serializable room whose name falls back to its code.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/**
 * Omitting campusId assigns the room to DEFAULT_CAMPUS_ID.
 */
@Serializable data class Room(val id: String = newId(), val code: String, val name: String = code, val campusId: String = DEFAULT_CAMPUS_ID)
