/*
 * Click action that passes the bound teacher's id to the selection callback.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Teacher

internal class SelectTeacherAction(
    private val onSelectTeacher: (String) -> Unit,
    private val teacher: Teacher
) : () -> Unit {
    override fun invoke() = onSelectTeacher(teacher.id)
}
