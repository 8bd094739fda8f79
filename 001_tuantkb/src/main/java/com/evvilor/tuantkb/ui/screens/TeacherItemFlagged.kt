/*
 * Renders the teacher at a lazy-list index via TeacherListRow, deriving the selected and warning
 * flags from the stored id and id set; the third argument is always true.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.evvilor.tuantkb.domain.Teacher

class TeacherItemFlagged(
    private val items: List<Teacher>,
    private val selectedTeacherId: String?,
    private val warningTeacherIds: Set<String>,
    private val onSelectTeacher: (Teacher) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val teacher = items[index]
        TeacherListRow(
            teacher,
            teacher.id == selectedTeacherId,
            true,
            warningTeacherIds.contains(teacher.id),
            remember(onSelectTeacher, teacher) { { onSelectTeacher(teacher) } },
        )
    }
}
