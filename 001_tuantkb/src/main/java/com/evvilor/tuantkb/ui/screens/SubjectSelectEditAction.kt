/*
 * Edit callback for one subject. It first reports the subject id to onSelected, then passes the
 * same id and the edit state to setEditId.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.domain.Subject

internal class SubjectSelectEditAction(
    private val onSelected: (String) -> Unit,
    private val item: Subject,
    private val editIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        onSelected(item.id)
        setEditId(editIdState, item.id)
    }
}
