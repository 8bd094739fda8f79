/*
 * Delete callback for one school class. It reports the id to onSelected first, then hands the same
 * id and the delete state to setDeleteId.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.domain.SchoolClass

private class SchoolClassSelectDeleteAction(
    private val onSelected: (String) -> Unit,
    private val item: SchoolClass,
    private val deleteIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        onSelected(item.id)
        setDeleteId(deleteIdState, item.id)
    }
}
