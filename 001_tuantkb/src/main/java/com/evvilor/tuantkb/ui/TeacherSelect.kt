package com.evvilor.tuantkb.ui

import com.evvilor.tuantkb.domain.Teacher

internal class TeacherSelect(
    private val onTeacherSelected: (String) -> Unit,
    private val teacher: Teacher
) : () -> Unit {
    /**
     * The teacher id is captured once, so every call reports that same id.
     */
    fun select() = onTeacherSelected(teacher.id)

    override fun invoke() {
        select()
    }
}
