/*
 * Records a morning checkbox change for one subject in the shared edits map.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.domain.Subject

internal class MorningToggleHandler(
    private val state: SubjectSessionGridState,
    private val subject: Subject,
    private val editsState: MutableState<Map<String, SubjectSessionGridState>>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Unchecking only applies while afternoon is on, so this handler never leaves both
        // sessions off.
        if (checked || state.afternoon) {
            editsState.value = editsState.value + (subject.id to state.copy(morning = checked))
        }
    }
}
