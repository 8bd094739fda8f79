/*
 * Does the same steps as TeacherEditAction: it reports the teacher id to onSelected, then passes
 * that id and the edit state to setEditId.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.domain.Teacher

internal class TeacherSelectEditAction(
    private val onSelected: (String) -> Unit,
    private val item: Teacher,
    private val editIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        onSelected(item.id)
        setEditId(editIdState, item.id)
    }
}
