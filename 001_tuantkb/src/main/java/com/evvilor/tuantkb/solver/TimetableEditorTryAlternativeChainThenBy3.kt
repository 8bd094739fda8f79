package com.evvilor.tuantkb.solver

class TimetableEditorTryAlternativeChainThenBy3<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        // Period of the source slot breaks remaining ties; non-PlacementMove elements throw.
        return if (previousCompare != 0) previousCompare else compareValues((a as PlacementMove).from.period, (b as PlacementMove).from.period)
    }
}
