/*
 * Orders subjects by lowercased code so letter case does not affect the order.
 */
package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.Subject

class SubjectCodeComparator : Comparator<Subject> {
    override fun compare(a: Subject, b: Subject): Int = compareValues(a.code.lowercase(), b.code.lowercase())
}
