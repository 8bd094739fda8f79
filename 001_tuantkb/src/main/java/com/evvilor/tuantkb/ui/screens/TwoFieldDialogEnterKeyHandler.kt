/*
 * Submits the two-field dialog on an Enter key-down by calling twoFieldDialogSubmit with the
 * stored error text, callbacks and both field states. Other events return false.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class TwoFieldDialogEnterKeyHandler(
    private val error: String,
    private val onSave: (String, String) -> Boolean,
    private val onDismiss: () -> Unit,
    private val first: MutableState<String>,
    private val second: MutableState<String>,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
            // The handler returns true even if the save is rejected, so the Enter key-down is
            // consumed.
            twoFieldDialogSubmit(error, onSave, onDismiss, first, second); true
        } else { false }
}
