package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.timetableName

// Item content for the teacher list; each row callback is cached per item.
internal fun entityDataManagerItemContent(
    items: List<Teacher>,
    selectedId: String?,
    onSelected: (String) -> Unit,
    editId: MutableState<String?>,
    tab: DataTab,
    project: SchoolProject,
    deleteId: MutableState<String?>,
    controller: AppController
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val selectAction = remember(onSelected, item) { TeacherSelectAction(onSelected, item) }
    val editAction = remember(onSelected, item, editId) { TeacherSelectEditAction(onSelected, item, editId) }
    val tabAction = remember(tab, project, onSelected, item) { TeacherRelativeSelectAction(item, tab, project, onSelected) }
    val editDoneAction = remember(onSelected, item, editId) { TeacherEditAction(onSelected, item, editId) }
    val deleteAction = remember(onSelected, item, deleteId) { TeacherSelectDeleteAction(onSelected, item, deleteId) }
    val moveAction = remember(controller, item) { TeacherMoveAction(controller, item) }
    ReorderDataRow(item.id, item.timetableName, item.fullName, selectedId == item.id, selectAction, editAction, tabAction, editDoneAction, deleteAction, moveAction)
}
