package com.evvilor.tuantkb.solver

class TimetableEditorTryAlternativeChainThenBy1<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        // Day of week breaks ties the wrapped comparator leaves; non-PlacementMove elements throw.
        return if (previousCompare != 0) previousCompare else compareValues((a as PlacementMove).from.dayOfWeek, (b as PlacementMove).from.dayOfWeek)
    }
}
