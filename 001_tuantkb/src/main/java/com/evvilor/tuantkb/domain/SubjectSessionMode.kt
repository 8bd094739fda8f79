/*
 * Serializable set of four session modes: morning only, afternoon only, both, or fixed.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

@Serializable
enum class SubjectSessionMode {
    MORNING_ONLY,
    AFTERNOON_ONLY,
    BOTH,
    FIXED,
}
