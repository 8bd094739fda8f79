/*
 * Builds the two dropdown items of an assignment row's context menu, and wires each item to a
 * click-handler object. Both handlers share the same expanded state and close the menu before they
 * act. Selecting passes the assignment's id to the callback. Removing goes through the controller
 * and then passes null.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.TeachingAssignment

// Context menu entries of an assignment row: select it, or remove it and clear the selection.
@Composable
internal fun ColumnScope.AssignmentContextMenuContent(
    contextMenuExpanded: MutableState<Boolean>,
    onSelected: (String?) -> Unit,
    assignment: TeachingAssignment,
    controller: AppController
) {
    // Every captured value is a key, so a new handler is built whenever the row's assignment,
    // callback or state changes. Otherwise a click would act on a stale assignment.
    val selectClick = remember(contextMenuExpanded, onSelected, assignment) {
        DismissAndSelect(
            onSelected,
            assignment,
            contextMenuExpanded
        )
    }
    DropdownMenuItem(
        text = { Text("Chọn phân công này") },
        onClick = selectClick
    )
    // Keyed the same way as the select handler, with the controller added because removal goes
    // through it.
    val removeClick = remember(contextMenuExpanded, controller, assignment, onSelected) {
        DismissAndRemove(
            controller,
            assignment,
            onSelected,
            contextMenuExpanded
        )
    }
    DropdownMenuItem(
        text = { Text("Xóa phân công") },
        onClick = removeClick
    )
}
