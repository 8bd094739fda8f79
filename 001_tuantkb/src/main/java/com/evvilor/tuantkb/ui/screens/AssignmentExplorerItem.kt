/*
 * Renders one row of the teaching-assignment table. It looks up the assignment's class, subject,
 * teachers and room in the project by id and shows them in weighted cells. A campus column appears
 * only when the school has multiple campuses. The selected row gets a tinted background and bold
 * text, and pointer handlers report selection through onSelected. A dropdown context menu shares
 * the row's Box so it anchors to the row, and a divider line follows.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.campusName

@Composable
internal fun LazyItemScope.AssignmentExplorerItem(
    items: List<TeachingAssignment>,
    index: Int,
    project: SchoolProject,
    selectedAssignmentId: String?,
    onSelected: (String?) -> Unit,
    controller: AppController,
) {
    // items[index] throws if index is outside items, so callers must pass a valid position.
    val assignment = items[index]
    // Each lookup scans the project list for a matching id; an unmatched id yields null, and the
    // cell then shows empty text, or "—" for the room.
    val schoolClass = project.classes.firstOrNull { it.id == assignment.classId }
    val subject = project.subjects.firstOrNull { it.id == assignment.subjectId }
    // mapNotNull silently drops teacher ids that have no matching teacher, so the cell lists only
    // the teachers that were found.
    val teachers = assignment.teacherIds.mapNotNull { teacherId -> project.teachers.firstOrNull { it.id == teacherId } }
    val room = project.rooms.firstOrNull { it.id == assignment.roomId }
    val selected = assignment.id == selectedAssignmentId
    // Keyed on assignment.id so that when this slot is reused for a different assignment the menu
    // starts closed rather than inheriting open state.
    val menuExpanded = remember(assignment.id) { mutableStateOf(false) }

    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.045f) else Color.White)
                // Tap or double tap selects the assignment; a right click selects it and opens its menu.
                .pointerInput(assignment.id, TapSelectHandler(onSelected, assignment))
                .pointerInput(assignment.id, ContextMenuPointerHandler(onSelected, assignment, menuExpanded))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Cell(schoolClass?.code.orEmpty(), 0.7f, selected)
            // Weights are relative: with the campus column they total 6.25, giving teachers
            // 1.4/6.25 ≈ 22% of the width; without it they total 5.3, giving ≈ 26%.
            if (project.school.multipleCampuses) {
                Cell(schoolClass?.let { cls -> project.campusName(cls.campusId) }.orEmpty(), 0.95f, selected)
            }
            Cell(subject?.code.orEmpty(), 1f, selected)
            // joinToString uses its default ", " separator between teacher names.
            Cell(teachers.joinToString(transform = TeacherTimetableName), 1.4f, selected)
            Cell(room?.code ?: "—", 0.9f, selected)
            Cell(assignment.periodsPerWeek.toString(), 0.6f, selected)
            Cell(assignment.maxPeriodsPerSession.toString(), 0.7f, selected)
        }
        DropdownMenu(
            expanded = menuExpanded.value,
            onDismissRequest = CollapseContextMenu(menuExpanded),
            modifier = Modifier.border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp)),
        ) {
            AssignmentContextMenuContent(
                contextMenuExpanded = menuExpanded,
                onSelected = onSelected,
                assignment = assignment,
                controller = controller,
            )
        }
    }
    // The divider sits outside the Box, so it is drawn below the row and the menu anchor, not as
    // part of either.
    Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)))
}

/** A weighted table cell; the selected row's cells are bold. */
@Composable
internal fun RowScope.Cell(text: String, weight: Float, selected: Boolean) {
    // Two lines at most per cell; the end padding keeps adjacent column texts apart.
    Text(text, Modifier.weight(weight).padding(end = 6.dp), fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, maxLines = 2)
}
