/*
 * On a Tab key-down, calls teacherDialogFillSuggestedName with the name states and then moves
 * focus to shortFocus. Other events return false and pass through.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class TeacherDialogTabKeyHandler(
    private val shortFocus: FocusRequester,
    private val shortNameEdited: MutableState<Boolean>,
    private val shortName: MutableState<String>,
    private val fullName: MutableState<String>,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type == KeyEventType.KeyDown && event.key == Key.Tab) {
            teacherDialogFillSuggestedName(shortNameEdited, shortName, fullName)
            // The fill runs before focus moves. Returning true stops the Tab key-down from being
            // handled further.
            shortFocus.requestFocus(); true
        } else { false }
}
