package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.Session

import java.util.Comparator

private class SuggestionSessionComparator(
    private val thisThenBy: Comparator<PlacementSuggestion>,
) : Comparator<PlacementSuggestion> {
    override fun compare(a: PlacementSuggestion, b: PlacementSuggestion): Int {
        val previousCompare = thisThenBy.compare(a, b)
        // Morning comes first; every other session maps to 1, so those sessions tie with each
        // other.
        return if (previousCompare != 0) previousCompare else compareValues(
            if (a.slot.session == Session.MORNING) 0 else 1,
            if (b.slot.session == Session.MORNING) 0 else 1,
        )
    }
}
