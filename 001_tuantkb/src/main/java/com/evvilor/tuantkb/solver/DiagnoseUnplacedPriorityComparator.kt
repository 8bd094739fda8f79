/*
 * Orders relaxation suggestions by priority ascending, so lower priority values sort first.
 */
package com.evvilor.tuantkb.solver

import java.util.Comparator

internal class DiagnoseUnplacedPriorityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as RelaxationSuggestion).priority, (b as RelaxationSuggestion).priority)
}
