package com.evvilor.tuantkb.solver

/**
 * Elements must be map entries with Int values, or comparison throws.
 */
class TimetableEditorTryAtomicRelocationSortedByDescending1<T> : Comparator<T> {
    // Arguments are swapped so entries sort by value, highest first.
    override fun compare(a: T, b: T): Int = compareValues((b as Map.Entry<*, Int>).value, (a as Map.Entry<*, Int>).value)
}
