/*
 * Calls the selection callback with the bound teacher's id, exactly as SelectTeacherAction does.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Teacher

internal class SelectTeacherActionAlt(
    private val onSelectTeacher: (String) -> Unit,
    private val teacher: Teacher
) : () -> Unit {
    override fun invoke() = onSelectTeacher(teacher.id)
}
