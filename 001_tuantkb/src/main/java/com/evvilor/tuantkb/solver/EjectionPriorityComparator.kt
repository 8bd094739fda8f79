package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement

import java.util.Comparator
import java.util.HashSet

/** Orders placements that were already moved before the others. */
private class EjectionPriorityComparator(
    private val movedIds: HashSet<String>,
) : Comparator<LessonPlacement> {
    /**
     * The arguments are swapped so that true (already moved) sorts before false.
     */
    override fun compare(a: LessonPlacement, b: LessonPlacement): Int = compareValues(
        movedIds.contains(b.id),
        movedIds.contains(a.id),
    )
}
