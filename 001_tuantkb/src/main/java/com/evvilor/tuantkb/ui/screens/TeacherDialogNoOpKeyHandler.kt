/*
 * A key handler that returns false for every event and consumes nothing.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.ui.input.key.KeyEvent

internal object TeacherDialogNoOpKeyHandler : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent) = false
}
