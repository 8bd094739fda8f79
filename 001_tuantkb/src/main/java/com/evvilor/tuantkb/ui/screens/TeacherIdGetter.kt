/*
 * Function object that returns the id of a given Teacher.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Teacher

internal object TeacherIdGetter : (Teacher) -> String {
    override fun invoke(teacher: Teacher): String = teacher.id
}
