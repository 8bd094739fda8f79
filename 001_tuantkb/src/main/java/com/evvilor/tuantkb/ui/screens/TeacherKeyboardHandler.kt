/*
 * Handles key presses on the teacher list. The Up and Down arrows call moveTeacher with the list,
 * the callback, the current id and a step of -1 or 1.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.evvilor.tuantkb.domain.Teacher

internal class TeacherKeyboardHandler(
    private val keyboardTeachers: List<Teacher>,
    private val onSelectTeacher: (String) -> Unit,
    private val selectedTeacherId: String?
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key releases and Ctrl combinations return false, so they are not consumed and other
        // handlers can use them.
        if (event.type != KeyEventType.KeyDown || event.isCtrlPressed) return false
        return when (event.key) {
            Key.DirectionUp -> moveTeacher(keyboardTeachers, onSelectTeacher, selectedTeacherId, -1)
            Key.DirectionDown -> moveTeacher(keyboardTeachers, onSelectTeacher, selectedTeacherId, 1)
            else -> false
        }
    }
}
