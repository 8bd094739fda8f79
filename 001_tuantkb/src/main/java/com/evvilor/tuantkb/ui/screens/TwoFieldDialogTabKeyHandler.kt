/*
 * On a Tab key-down, moves focus to secondFocus and consumes the event. Any other event, including
 * the Tab key-up, is left unconsumed.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class TwoFieldDialogTabKeyHandler(
    private val secondFocus: FocusRequester,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type == KeyEventType.KeyDown && event.key == Key.Tab) { secondFocus.requestFocus(); true } else { false }
}
