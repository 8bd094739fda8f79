/*
 * Holds per-subject limits for each session and for weekly mornings and afternoons, all kept as
 * strings rather than numbers.
 */
package com.evvilor.tuantkb.ui.screens

internal data class SubjectLimitGridState(
    val maxPerSession: String,
    val maxMorningPerWeek: String,
    val maxAfternoonPerWeek: String
)
