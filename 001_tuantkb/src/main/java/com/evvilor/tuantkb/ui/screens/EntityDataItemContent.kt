/*
 * Supplies item content for a lazy data list: each class acts as a composable function of the item
 * scope and an index, looks up the item at that index, builds row callbacks and hands them to
 * ReorderDataRow. Shared MutableState holders carry editing and deletion. Editing sets the edit id
 * to the row's id, finishing an edit clears it, and a delete request sets the delete id. Nearly
 * every action first reports the item through the selection callback. Moves are passed to the
 * AppController. Subject rows delegate to separate action objects, while class rows use inline
 * lambdas.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Subject
import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.campusName

// Renders one subject row of the data list, remembering its row actions.
class EntityDataItemContent(
    private val items: List<Subject>,
    private val selectedId: String?,
    private val onSelected: (String) -> Unit,
    private val editIdState: MutableState<String?>,
    private val tab: DataTab,
    private val project: SchoolProject,
    private val deleteIdState: MutableState<String?>,
    private val controller: AppController
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Looks up items[index], so the index must lie within items or this throws, and each callback
     * is remembered against the values it captures.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Each remember key list decides when an action object is rebuilt, so a captured value
        // missing from its keys would leave a stale action behind.
        val onClick = remember(onSelected, item) { SubjectSelectAction(onSelected, item) }
        val onEdit = remember(onSelected, item, editIdState) { SubjectSelectEditAction(onSelected, item, editIdState) }
        // Keyed on tab.ordinal rather than the tab itself, so a rebuild happens only when the tab
        // position changes.
        val onTab = remember(tab.ordinal, project, onSelected, item) { SubjectDeltaSelector(item, tab, project, onSelected) }
        val onSave = remember(onSelected, item, editIdState) { SubjectEditAction(onSelected, item, editIdState) }
        val onDeleteRequest = remember(onSelected, item, deleteIdState) { SubjectDeleteAction(onSelected, item, deleteIdState) }
        val onCommit = remember(controller, item) { SubjectMover(controller, item) }
        // The selected flag compares ids, so a null selectedId highlights no row.
        ReorderDataRow(item.id, item.code, item.name, selectedId == item.id, onClick, onEdit, onTab, onSave, onDeleteRequest, onCommit)
    }
}

/** Row content for one class in the data list, with its remembered row actions. */
class SchoolClassItemContent(
    private val items: List<SchoolClass>,
    private val selectedId: String?,
    private val onSelected: (SchoolClass) -> Unit,
    private val editId: MutableState<String?>,
    private val tab: DataTab,
    private val project: SchoolProject,
    private val deleteId: MutableState<String?>,
    private val controller: AppController
) : @Composable (LazyItemScope, Int) -> Unit {

    /**
     * Builds the class label, then passes ReorderDataRow callbacks that are each keyed on the
     * values they capture.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val schoolClass = items[index]
        // For example, displayName "10A1" and grade 10 give "10A1 · Khối 10" before any campus
        // suffix.
        val label = buildString {
            append("${schoolClass.displayName} · Khối ${schoolClass.grade}")
            if (project.school.multipleCampuses) {
                // A blank campusId makes ifBlank return the placeholder, which differs from
                // campusId, so the placeholder is shown. Otherwise ifBlank returns campusId
                // unchanged, so the campus name is looked up with campusName.
                append(" · ${schoolClass.campusId.ifBlank { "Chưa gán cơ sở" }.let { if (it != schoolClass.campusId) it else project.campusName(schoolClass.campusId) }}")
            }
        }
        val selected = selectedId == schoolClass.id
        ReorderDataRow(
            itemId = schoolClass.id,
            itemCode = schoolClass.code,
            label = label,
            selected = selected,
            onSelect = remember(onSelected, schoolClass) {
                { onSelected(schoolClass) }
            },
            onEdit = remember(onSelected, schoolClass, editId) {
                {
                    onSelected(schoolClass)
                    // The class is selected before its id goes into editId, so the selection and
                    // the edited row point to the same class.
                    editId.value = schoolClass.id
                }
            },
            onTabEdit = remember(tab, project, onSelected, schoolClass) {
                { _: Int -> onSelected(schoolClass) }
            },
            onEditDone = remember(onSelected, schoolClass, editId) {
                {
                    onSelected(schoolClass)
                    // Setting editId to null ends editing for this row.
                    editId.value = null
                }
            },
            onDeleteRequest = remember(onSelected, schoolClass, deleteId) {
                {
                    onSelected(schoolClass)
                    // The class is selected first, so the selection and deleteId refer to the same
                    // class.
                    deleteId.value = schoolClass.id
                }
            },
            onMove = remember(controller, schoolClass) {
                { delta: Int -> controller.moveClass(schoolClass.id, delta) }
            }
        )
    }
}
