package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.campusName

/** Row content for one class in the data list, with its remembered row actions. */
class EntityDataItemContent(
    private val items: List<SchoolClass>,
    private val selectedId: String?,
    private val onSelected: (SchoolClass) -> Unit,
    private val editId: MutableState<String?>,
    private val tab: DataTab,
    private val project: SchoolProject,
    private val deleteId: MutableState<String?>,
    private val controller: AppController
) : @Composable LazyItemScope.(Int) -> Unit {

    /**
     * Callbacks are remembered on the values they capture, so they are rebuilt only when one of
     * those values changes.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val schoolClass = items[index]
        val itemId = schoolClass.id
        val itemCode = schoolClass.code
        val label = buildString {
            append("${schoolClass.displayName} · Khối ${schoolClass.grade}")
            if (project.school.multipleCampuses) {
                // A blank campus id shows the placeholder label. Any other id is resolved through
                // campusName.
                append(" · ${schoolClass.campusId.ifBlank { "Chưa gán cơ sở" }.let { if (it != schoolClass.campusId) it else project.campusName(schoolClass.campusId) }}")
            }
        }
        // Selection is matched by id, so a changed copy of the same class stays selected.
        val selected = selectedId == schoolClass.id
        ReorderDataRow(
            itemId = itemId,
            itemCode = itemCode,
            label = label,
            selected = selected,
            onSelect = remember(onSelected, schoolClass) {
                { onSelected(schoolClass) }
            },
            onEdit = remember(onSelected, schoolClass, editId) {
                {
                    // Select the row first so the row being edited is also the selected one.
                    onSelected(schoolClass)
                    editId.value = schoolClass.id
                }
            },
            onTabEdit = remember(tab, project, onSelected, schoolClass) {
                { _: Int -> onSelected(schoolClass) }
            },
            onEditDone = remember(onSelected, schoolClass, editId) {
                {
                    onSelected(schoolClass)
                    editId.value = null
                }
            },
            onDeleteRequest = remember(onSelected, schoolClass, deleteId) {
                {
                    onSelected(schoolClass)
                    // This only records the id in deleteId. The row removes nothing itself.
                    deleteId.value = schoolClass.id
                }
            },
            controller = remember(controller, schoolClass) {
                { delta: Int -> controller.moveClass(schoolClass.id, delta) }
            }
        )
    }
}
