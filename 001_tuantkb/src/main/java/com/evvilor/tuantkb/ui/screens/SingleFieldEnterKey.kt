/*
 * Key handler for a single-field dialog: Enter runs the same submit path as the submit action,
 * using the error, callbacks and value it holds.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SingleFieldEnterKey(
    private val error: String?,
    private val onSave: (String) -> Boolean,
    private val onDismiss: () -> Unit,
    private val value: MutableState<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down matches, so Enter's key-up does not submit again.
        return if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
            singleFieldDialogSubmit(error, onSave, onDismiss, value)
            // True marks the event handled; false passes it on.
            true
        } else {
            false
        }
    }
}
