package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement

import java.util.Comparator

/** Then orders placements outside the block before those inside it. */
private class EjectionBlockComparator(
    private val thisThenBy: Comparator<LessonPlacement>,
    private val blockInfo: Pair<*, Set<String>>,
) : Comparator<LessonPlacement> {
    override fun compare(a: LessonPlacement, b: LessonPlacement): Int {
        val previousCompare = thisThenBy.compare(a, b)
        // Only breaks ties left by thisThenBy; false sorts before true, and blockInfo.first is
        // never read.
        return if (previousCompare != 0) previousCompare else compareValues(
            blockInfo.second.contains(a.id),
            blockInfo.second.contains(b.id),
        )
    }
}
