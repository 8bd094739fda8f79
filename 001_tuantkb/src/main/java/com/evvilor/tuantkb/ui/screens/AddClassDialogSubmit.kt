/*
 * Wraps the add-class submit as a no-argument callback. Each call forwards the stored text, error,
 * save and dismiss callbacks, campus flag, and grade and campus states to addClassDialogSubmit.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState

internal class AddClassDialogSubmit(
    private val clean: String,
    private val error: String,
    private val onSave: (id: String, grade: Int, campusId: String) -> Boolean,
    private val multipleCampuses: Boolean,
    private val onDismiss: () -> Unit,
    private val gradeState: MutableState<Int>,
    private val campusIdState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        addClassDialogSubmit(clean, error, onSave, multipleCampuses, onDismiss, gradeState, campusIdState)
    }
}
