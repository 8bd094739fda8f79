package com.evvilor.tuantkb.ui

import com.evvilor.tuantkb.domain.Teacher

internal class TeacherStep(
    private val teachers: List<Teacher>,
    private val teacher: Teacher,
    private val onTeacherSelected: (String) -> Unit
) : (Int) -> Unit {
    /**
     * An unknown id gives -1, so delta +1 lands on the first teacher. At either end the callback
     * still fires with the current teacher.
     */
    override fun invoke(delta: Int) {
        val index = teachers.indexOfFirst { it.id == teacher.id }
        val target = teachers.getOrNull(
            (index + delta).coerceIn(0, teachers.lastIndex)
        )
        if (target != null) {
            onTeacherSelected(target.id)
        }
    }
}
