package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
private fun LazyItemScope.AssignmentExplorerItem(
    items: List<TeachingAssignment>,
    index: Int,
    project: SchoolProject,
    selectedAssignmentId: String?,
    onSelected: (TeachingAssignment) -> Unit,
    controller: AppController,
) {
    val assignment = items[index]
    val schoolClass = project.classes.firstOrNull { it.id == assignment.classId }
    val subject = project.subjects.firstOrNull { it.id == assignment.subjectId }
    // Teacher ids with no matching teacher are dropped. Other lookups that miss give null and show
    // as empty cells.
    val teachers = assignment.teacherIds.mapNotNull { teacherId -> project.teachers.firstOrNull { it.id == teacherId } }
    val room = project.rooms.firstOrNull { it.id == assignment.roomId }
    val selected = assignment.id == selectedAssignmentId
    // Keyed on assignment.id, so an open menu does not carry over when this index shows a
    // different assignment.
    var menuExpanded by remember(assignment.id) { mutableStateOf(false) }

    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.045f) else Color.White)
                // Double tap selects the assignment.
                .pointerInput(assignment.id) {
                    // Timer state lives inside the pointerInput block, so it restarts at 0
                    // whenever assignment.id changes the key. A first tap only records its time
                    // unless its uptime is within 320 ms of zero.
                    var lastTapAtMillis = 0L
                    awaitEachGesture {
                        awaitFirstDown()
                        // A cancelled gesture returns null and leaves the stored tap time
                        // unchanged.
                        val upEvent = waitForUpOrCancellation() ?: return@awaitEachGesture
                        val tappedAt = upEvent.uptimeMillis
                        // Taps are timed from release to release. Example: releases at 1000 and
                        // 1250 ms are 250 ms apart, which is at most 320, so the assignment is
                        // selected. A release at 1400 ms is 400 ms after 1000, so that time is
                        // only stored.
                        if (tappedAt - lastTapAtMillis <= 320L) {
                            onSelected(assignment)
                            // Resetting means a third quick tap starts a new pair instead of
                            // selecting again.
                            lastTapAtMillis = 0L
                        } else {
                            lastTapAtMillis = tappedAt
                        }
                    }
                }
                // Long press selects the assignment and opens its context menu.
                .pointerInput(assignment.id) {
                    detectTapGestures(
                        onLongPress = {
                            onSelected(assignment)
                            menuExpanded = true
                        },
                    )
                }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Cell(schoolClass?.code.orEmpty(), 0.7f, selected)
            if (project.school.multipleCampuses) {
                Cell(schoolClass?.let { cls -> project.campusName(cls.campusId) }.orEmpty(), 0.95f, selected)
            }
            Cell(subject?.code.orEmpty(), 1f, selected)
            Cell(teachers.joinToString { teacher -> teacher.name }, 1.4f, selected)
            // A missing room shows "—" rather than an empty cell.
            Cell(room?.code ?: "—", 0.9f, selected)
            Cell(assignment.periodsPerWeek.toString(), 0.6f, selected)
            Cell(assignment.maxPeriodsPerSession.toString(), 0.7f, selected)
        }
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
            modifier = Modifier.border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp)),
        ) {
            AssignmentContextMenuContent(
                menuExpanded = menuExpanded,
                onSelected = onSelected,
                assignment = assignment,
                controller = controller,
            )
        }
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)))
}
