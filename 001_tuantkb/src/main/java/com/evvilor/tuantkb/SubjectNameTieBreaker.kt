/*
 * Wraps another subject comparator and, only when it reports a tie, orders by lowercased name;
 * sortSubjects chains it after the code comparator.
 */
package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.Subject

class SubjectNameTieBreaker(private val previous: Comparator<Subject>) : Comparator<Subject> {
    override fun compare(a: Subject, b: Subject): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
