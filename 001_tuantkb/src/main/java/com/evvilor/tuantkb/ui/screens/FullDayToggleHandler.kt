/*
 * Stores a subject's one-session-per-day flag in the shared edits map when its toggle changes,
 * keeping the other fields from the captured state.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.domain.Subject

internal class FullDayToggleHandler(
    private val subject: Subject,
    private val state: SubjectSessionGridState,
    private val editsState: MutableState<Map<String, SubjectSessionGridState>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        editsState.value = editsState.value + (subject.id to state.copy(oneSessionPerDay = checked))
    }
}
