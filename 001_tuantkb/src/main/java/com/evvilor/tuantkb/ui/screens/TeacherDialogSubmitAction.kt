/*
 * No-argument action that passes the teacher list, save and dismiss callbacks, name states and the
 * nullable edited teacher to teacherDialogSubmit. It holds the MutableState objects themselves, so
 * later changes reach the submit without a new action.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.domain.Teacher

internal class TeacherDialogSubmitAction(
    private val existingTeachers: List<Teacher>,
    private val onSave: (String, String, String) -> Boolean,
    private val onDismiss: () -> Unit,
    private val shortNameEdited: MutableState<Boolean>,
    private val shortName: MutableState<String>,
    private val fullName: MutableState<String>,
    private val editing: Teacher?
) : () -> Unit {
    override fun invoke() {
        teacherDialogSubmit(existingTeachers, onSave, onDismiss, shortNameEdited, shortName, fullName, editing)
    }
}
