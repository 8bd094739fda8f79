package com.evvilor.tuantkb.solver

/**
 * Period breaks ties the wrapped comparator leaves; elements must be PlacementSuggestion, or the
 * cast throws.
 */
class TimetableEditorSuggestInsertionsThenBy3<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as PlacementSuggestion).slot.period, (b as PlacementSuggestion).slot.period)
    }
}
