package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.SchoolProject

import java.util.Comparator

private class SuggestionSlotDayComparator(
    private val thisThenBy: Comparator<PlacementSuggestion>,
    private val project: SchoolProject,
) : Comparator<PlacementSuggestion> {
    override fun compare(a: PlacementSuggestion, b: PlacementSuggestion): Int {
        // Ranks by position in teachingDays rather than by dayOfWeek value. Two days that are both
        // missing tie here.
        val previousCompare = thisThenBy.compare(a, b)
        // Days missing from the teaching days sort last.
        return if (previousCompare != 0) previousCompare else compareValues(
            project.schedule.teachingDays.indexOf(a.slot.dayOfWeek).let { if (it < 0) Int.MAX_VALUE / 4 else it },
            project.schedule.teachingDays.indexOf(b.slot.dayOfWeek).let { if (it < 0) Int.MAX_VALUE / 4 else it },
        )
    }
}
