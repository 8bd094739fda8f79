/*
 * Orders teachers by lowercased timetableName, the name shown on the timetable, ignoring letter
 * case.
 */
package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.timetableName

class TeacherTimetableNameComparator : Comparator<Teacher> {
    override fun compare(a: Teacher, b: Teacher): Int =
        compareValues(a.timetableName.lowercase(), b.timetableName.lowercase())
}
