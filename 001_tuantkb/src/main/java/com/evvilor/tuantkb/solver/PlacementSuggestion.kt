/*
 * Pairs a candidate slot with its insert preview, score, label and reasons.
 */
package com.evvilor.tuantkb.solver

data class PlacementSuggestion(
    val slot: TimetableSlot,
    val preview: ManualInsertPreview,
    val score: Int,
    val label: String,
    val reasons: List<String>
)
