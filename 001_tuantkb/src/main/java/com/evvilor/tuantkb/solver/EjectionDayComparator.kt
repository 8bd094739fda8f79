package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement

import java.util.Comparator

private class EjectionDayComparator(
    private val thisThenBy: Comparator<LessonPlacement>,
) : Comparator<LessonPlacement> {
    override fun compare(a: LessonPlacement, b: LessonPlacement): Int {
        val previousCompare = thisThenBy.compare(a, b)
        // Tie-breaks on the raw dayOfWeek value in ascending order, after thisThenBy.
        return if (previousCompare != 0) previousCompare else compareValues(a.dayOfWeek, b.dayOfWeek)
    }
}
