package com.evvilor.tuantkb.solver

import java.util.Comparator

private class SuggestionScoreComparator : Comparator<PlacementSuggestion> {
    /**
     * Ascending, so the suggestion with the lowest score comes first.
     */
    override fun compare(a: PlacementSuggestion, b: PlacementSuggestion): Int =
        compareValues(a.score, b.score)
}
