/*
 * Delete callback for one teacher. It reports the id to onSelected first, then hands the same id
 * and the delete state to setDeleteId.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.domain.Teacher

internal class TeacherSelectDeleteAction(
    private val onSelected: (String) -> Unit,
    private val item: Teacher,
    private val deleteIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        onSelected(item.id)
        setDeleteId(deleteIdState, item.id)
    }
}
