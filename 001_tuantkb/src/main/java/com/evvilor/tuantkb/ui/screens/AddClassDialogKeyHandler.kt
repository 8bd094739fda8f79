/*
 * Turns an Enter key press into the add-class submit, making the same addClassDialogSubmit call as
 * AddClassDialogSubmit and passing every constructor value through unchanged.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class AddClassDialogKeyHandler(
    private val clean: String,
    private val error: String,
    private val onSave: (id: String, grade: Int, campusId: String) -> Boolean,
    private val multipleCampuses: Boolean,
    private val onDismiss: () -> Unit,
    private val gradeState: MutableState<Int>,
    private val campusIdState: MutableState<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only the KeyDown phase of Enter submits, so the key-up of the same press does not submit
        // again. Returning true consumes the event, and false leaves other keys to other handlers.
        return if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
            addClassDialogSubmit(clean, error, onSave, multipleCampuses, onDismiss, gradeState, campusIdState)
            true
        } else {
            false
        }
    }
}
