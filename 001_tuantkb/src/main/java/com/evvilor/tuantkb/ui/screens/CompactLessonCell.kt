/*
 * Holds one timetable cell's text, an optional placement id, and its fixed, unavailable and
 * selected flags.
 */
package com.evvilor.tuantkb.ui.screens

internal data class CompactLessonCell(
    val text: String,
    val placementId: String? = null,
    val isFixed: Boolean = false,
    val unavailable: Boolean = false,
    val classUnavailable: Boolean = false,
    val selected: Boolean = false,
)
