/*
 * Edit callback for one teacher. It first reports the teacher id to onSelected, then passes the
 * same id and the edit state to setEditId.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.domain.Teacher

internal class TeacherEditAction(
    private val onSelected: (String) -> Unit,
    private val item: Teacher,
    private val editIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        onSelected(item.id)
        setEditId(editIdState, item.id)
    }
}
