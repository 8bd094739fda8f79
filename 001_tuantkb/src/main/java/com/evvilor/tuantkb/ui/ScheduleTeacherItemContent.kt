package com.evvilor.tuantkb.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evvilor.tuantkb.domain.Teacher

/**
 * Row content for a lazy list of teachers, indexed by position in items; stepping moves through
 * teachers.
 */
internal class ScheduleTeacherItemContent(
    private val items: List<Teacher>,
    private val selectedTeacherId: String?,
    private val onTeacherSelected: (Teacher) -> Unit,
    private val teachers: List<Teacher>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val teacher = items[index]
        // Falls back to the teacher code when no short name is set.
        val title = teacher.shortName.ifBlank { teacher.code }
        // Keyed on callback and teacher so the click lambda is rebuilt only when either changes.
        val onClick = remember(onTeacherSelected, teacher) {
            { onTeacherSelected(teacher) }
        }
        // Moves the selection to the teacher at the given offset from this one.
        val onStep = remember(teachers, teacher, onTeacherSelected) {
            { offset: Int ->
                val target = teachers.getOrNull(teachers.indexOf(teacher) + offset)
                // Stepping past either end of teachers gives null and leaves the selection
                // unchanged.
                if (target != null) onTeacherSelected(target)
            }
        }
        ScheduleEntityRow(
            title,
            teacher.fullName,
            teacher.id == selectedTeacherId,
            onClick = onClick,
            onStep = onStep,
        )
    }
}
