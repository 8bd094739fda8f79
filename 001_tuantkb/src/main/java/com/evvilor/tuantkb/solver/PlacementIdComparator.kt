package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement

import java.util.Comparator

private class PlacementIdComparator : Comparator<LessonPlacement> {
    /**
     * Ids compare as strings, so "10" sorts before "9".
     */
    override fun compare(a: LessonPlacement, b: LessonPlacement): Int = compareValues(a.id, b.id)
}
