/*
 * Does the same steps as SchoolClassEditAction: it reports the class id to onSelected, then passes
 * that id and the edit state to setEditId.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.domain.SchoolClass

private class SchoolClassSelectEditAction(
    private val onSelected: (String) -> Unit,
    private val item: SchoolClass,
    private val editIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        onSelected(item.id)
        setEditId(editIdState, item.id)
    }
}
