package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement

data class TimetableEditorTryAtomicRelocationCandidate(
    val slot: TimetableSlot,
    val rows: List<LessonPlacement>,
    val blockers: Set<String>,
    val score: Int
) {
    /**
     * Prints the short name Candidate instead of the full class name.
     */
    override fun toString(): String =
        "Candidate(slot=$slot, rows=$rows, blockers=$blockers, score=$score)"
}
