/*
 * No-argument action that passes its held error, callbacks and value to singleFieldDialogSubmit,
 * the same path the Enter key takes.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState

internal class SingleFieldSubmitAction(
    private val error: String?,
    private val onSave: (String) -> Boolean,
    private val onDismiss: () -> Unit,
    private val value: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        singleFieldDialogSubmit(error, onSave, onDismiss, value)
    }
}
