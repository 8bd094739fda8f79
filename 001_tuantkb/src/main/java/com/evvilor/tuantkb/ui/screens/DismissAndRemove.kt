/*
 * Menu click handler that first closes the context menu and then removes the assignment through
 * the controller. It then clears the selection by passing null, so no removed assignment's id
 * stays selected.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.TeachingAssignment

internal class DismissAndRemove(
    private val controller: AppController,
    private val assignment: TeachingAssignment,
    private val onSelected: (String?) -> Unit,
    private val contextMenuExpanded: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke(): Unit {
        contextMenuExpanded.value = false
        controller.removeAssignment(assignment)
        onSelected(null)
    }
}
