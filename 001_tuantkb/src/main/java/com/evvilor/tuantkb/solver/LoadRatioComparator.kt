/*
 * Ranks teacher analysis pairs by their load ratio alone, ignoring the first element of each pair.
 */
package com.evvilor.tuantkb.solver

import kotlin.comparisons.compareValues

/**
 * Orders teacher analyses by load ratio, highest first.
 */
internal class LoadRatioComparator : Comparator<Pair<*, TeacherFeasibilityAnalyzer.Analysis>> {
    override fun compare(
        a: Pair<*, TeacherFeasibilityAnalyzer.Analysis>,
        b: Pair<*, TeacherFeasibilityAnalyzer.Analysis>
    ): Int {
        val aRatio = a.second.loadRatio
        val bRatio = b.second.loadRatio
        // Passing b before a reverses natural order, so 0.9 sorts ahead of 0.5, and equal ratios
        // compare as 0.
        return compareValues(bRatio, aRatio)
    }
}
