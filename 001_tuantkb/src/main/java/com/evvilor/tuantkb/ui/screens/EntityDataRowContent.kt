/*
 * Renders one room row in a lazy list. invoke looks up the room by index, builds its label and
 * passes it to ReorderDataRow with remembered callbacks. Each callback first selects the room, and
 * some then write its id into the shared editId or deleteId state.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.Room
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.campusName

internal class EntityDataRowContent(
    private val items: List<Room>,
    private val selectedId: String?,
    private val onSelected: (Room) -> Unit,
    private val editId: MutableState<String?>,
    private val tab: DataTab,
    private val project: SchoolProject,
    private val deleteId: MutableState<String?>,
    private val controller: AppController,
) {
    /**
     * Each lambda is remembered under keys for the item and the state it touches, so recomposing
     * with the same inputs reuses the same instances and a changed item or state produces new
     * ones.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // With multiple campuses the label is the name, a dot, then campusName(campusId); a blank
        // campusId shows a fixed placeholder instead of a campus name.
        ReorderDataRow(
            item.id,
            item.code,
            if (project.school.multipleCampuses) {
                "${item.name} · ${if (item.campusId.isBlank()) "Chưa gán cơ sở" else project.campusName(item.campusId)}"
            } else {
                item.name
            },
            selectedId == item.id,
            remember(onSelected, item) { { onSelected(item) } },
            remember(onSelected, item, editId) { { onSelected(item); editId.value = item.id } },
            remember(tab.ordinal, project, onSelected, item) { { _ -> onOpenTabAction(item, tab, project, onSelected) } },
            remember(onSelected, item, editId) { { onSelected(item); editId.value = item.id } },
            remember(onSelected, item, deleteId) { { onSelected(item); deleteId.value = item.id } },
            remember(controller, item) { RoomMover(controller, item) },
        )
    }

}
