/*
 * Handles key events for the teacher dialog. On an Enter key-down it passes every piece of dialog
 * state to teacherDialogSubmit. Any other event, including the Enter key-up, is left unconsumed.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.evvilor.tuantkb.domain.Teacher

internal class TeacherDialogEnterKeyHandler(
    private val existingTeachers: List<Teacher>,
    private val onSave: (String, String, String) -> Boolean,
    private val onDismiss: () -> Unit,
    private val shortNameEdited: MutableState<Boolean>,
    private val shortName: MutableState<String>,
    private val fullName: MutableState<String>,
    private val editing: Teacher?,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
            // The handler returns true whatever teacherDialogSubmit does, so an Enter key-down is
            // always treated as handled.
            teacherDialogSubmit(existingTeachers, onSave, onDismiss, shortNameEdited, shortName, fullName, editing); true
        } else { false }
}
