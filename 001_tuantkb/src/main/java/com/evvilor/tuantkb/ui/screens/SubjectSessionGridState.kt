/*
 * Holds flags for a subject's allowed morning and afternoon sessions and for a one-session-per-day
 * rule.
 */
package com.evvilor.tuantkb.ui.screens

internal data class SubjectSessionGridState(
    val morning: Boolean,
    val afternoon: Boolean,
    val oneSessionPerDay: Boolean
)
