package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Subject

// Renders one subject row of the data list, remembering its row actions.
class EntityDataItemContent(
    private val items: List<Any>,
    private val selectedId: String?,
    private val onSelected: (String) -> Unit,
    private val editIdState: MutableState<String?>,
    private val tab: DataTab,
    private val project: SchoolProject,
    private val deleteIdState: MutableState<String?>,
    private val controller: AppController
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry of items must be a Subject, or this cast throws ClassCastException.
        val item = items[index] as Subject
        val id = item.id
        val code = item.code
        val name = item.name
        val selected = selectedId == item.id
        // Each remember rebuilds its action only when one of its keys changes, so the row sees the
        // same handler across recompositions.
        val onClick = remember(onSelected, item) { ItemSelectAction(onSelected, item) }
        val onEdit = remember(onSelected, item, editIdState) { ItemEditAction(onSelected, item, editIdState) }
        // Keyed on tab.ordinal, so switching tabs builds a new action capturing the current tab.
        val onTab = remember(tab.ordinal, project, onSelected, item) { ItemTabAction(item, tab, project, onSelected) }
        val onSave = remember(onSelected, item, editIdState) { ItemCloseEditAction(onSelected, item, editIdState) }
        val onDeleteRequest = remember(onSelected, item, deleteIdState) { ItemDeleteAction(onSelected, item, deleteIdState) }
        val onCommit = remember(controller, item) { ItemControllerAction(controller, item) }
        ReorderDataRow(id, code, name, selected, onClick, onEdit, onTab, onSave, onDeleteRequest, onCommit)
    }
}
