/*
 * Wraps twoFieldDialogSubmit as a no-argument action. The error text, callbacks and both field
 * states are bound when it is constructed.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState

internal class TwoFieldDialogSubmitAction(
    private val error: String,
    private val onSave: (String, String) -> Boolean,
    private val onDismiss: () -> Unit,
    private val first: MutableState<String>,
    private val second: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() { twoFieldDialogSubmit(error, onSave, onDismiss, first, second) }
}
