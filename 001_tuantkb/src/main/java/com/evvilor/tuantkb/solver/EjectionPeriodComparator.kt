package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement

import java.util.Comparator

private class EjectionPeriodComparator(
    private val thisThenBy: Comparator<LessonPlacement>,
) : Comparator<LessonPlacement> {
    override fun compare(a: LessonPlacement, b: LessonPlacement): Int {
        val previousCompare = thisThenBy.compare(a, b)
        // Tie-breaks on period in ascending order, only when thisThenBy returns zero.
        return if (previousCompare != 0) previousCompare else compareValues(a.period, b.period)
    }
}
