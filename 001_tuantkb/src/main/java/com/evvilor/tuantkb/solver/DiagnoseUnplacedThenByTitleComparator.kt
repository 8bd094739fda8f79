/*
 * Extends the wrapped comparator with an ascending title tie-break.
 */
package com.evvilor.tuantkb.solver

import java.util.Comparator

internal class DiagnoseUnplacedThenByTitleComparator<T>(private val source: Comparator<T>) : Comparator<T> {
    /**
     * Title is compared only when source returns zero.
     */
    override fun compare(a: T, b: T): Int = source.compare(a, b).takeIf { it != 0 } ?: compareValues((a as RelaxationSuggestion).title, (b as RelaxationSuggestion).title)
}
