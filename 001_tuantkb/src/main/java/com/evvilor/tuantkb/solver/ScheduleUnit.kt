package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.Session

/** A block of placements moved together under one [key]; its position is taken from the first placement. */
data class ScheduleUnit(
    val key: String,
    val placements: List<LessonPlacement>
) {
    /**
     * Each position getter reads the first placement and throws NoSuchElementException when
     * placements is empty.
     */
    val day: Int get() = placements.first().dayOfWeek
    val session: Session get() = placements.first().session
    val period: Int get() = placements.first().period
    val slot: BasicTimetableSolver.Slot get() = BasicTimetableSolver.Slot(day, session, period)
    /**
     * Duplicate ids collapse, so this can be smaller than placements.
     */
    val ids: Set<String> get() = placements.mapTo(mutableSetOf()) { it.id }
}
