/*
 * Wraps another teacher comparator and, only when it reports a tie, orders by lowercased full
 * name; sortTeachers chains it after the timetable-name comparator.
 */
package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.Teacher

class TeacherFullNameTieBreaker(private val previous: Comparator<Teacher>) : Comparator<Teacher> {
    override fun compare(a: Teacher, b: Teacher): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.fullName.lowercase(), b.fullName.lowercase())
    }
}
