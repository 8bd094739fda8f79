/*
 * Function object that returns a teacher's timetableName extension property as a CharSequence.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.timetableName

internal object TeacherTimetableName : Function1<Teacher, CharSequence> {
    override fun invoke(it: Teacher): CharSequence {
        return it.timetableName
    }

}
