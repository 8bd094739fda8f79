package com.evvilor.tuantkb.solver

class TimetableEditorTryAlternativeChainThenBy2<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        // Session breaks ties the wrapped comparator leaves; non-PlacementMove elements throw on
        // cast.
        return if (previousCompare != 0) previousCompare else compareValues((a as PlacementMove).from.session, (b as PlacementMove).from.session)
    }
}
