/*
 * Menu click handler that closes the context menu first and then reports this assignment's id to
 * the selection callback.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.domain.TeachingAssignment

internal class DismissAndSelect(
    private val onSelected: (String?) -> Unit,
    private val assignment: TeachingAssignment,
    private val contextMenuExpanded: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke(): Unit {
        contextMenuExpanded.value = false
        onSelected(assignment.id)
    }
}
