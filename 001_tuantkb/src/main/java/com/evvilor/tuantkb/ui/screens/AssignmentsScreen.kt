package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.timetableName
import com.evvilor.tuantkb.excel.AssignmentTemplateLayout
import com.evvilor.tuantkb.ui.chooseExcelFile
import com.evvilor.tuantkb.ui.chooseExcelToSave

/** Bước 2: phân công giảng dạy, xem theo lớp, giáo viên, môn hoặc phòng. */
@Composable
internal fun AssignmentsScreen(controller: AppController) {
    val project = controller.project
    var view by remember { mutableStateOf(AssignmentView.CLASS) }
    var groupId by remember { mutableStateOf<String?>(null) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<TeachingAssignment?>(null) }
    var confirmClear by remember { mutableStateOf(false) }
    LaunchedEffect(controller.assignmentFocusClassId) {
        controller.assignmentFocusClassId?.let { view = AssignmentView.CLASS; groupId = it }
    }
    val groups: List<Pair<String, String>> = when (view) {
        AssignmentView.CLASS -> project.classes.map { it.id to it.code }
        AssignmentView.TEACHER -> project.teachers.map { it.id to it.timetableName }
        AssignmentView.SUBJECT -> project.subjects.map { it.id to it.code }
        AssignmentView.ROOM -> project.rooms.map { it.id to it.code }
    }
    val shown = project.assignments.filter { a ->
        groupId == null || when (view) {
            AssignmentView.CLASS -> a.classId == groupId
            AssignmentView.TEACHER -> groupId in a.teacherIds
            AssignmentView.SUBJECT -> a.subjectId == groupId
            AssignmentView.ROOM -> a.roomId == groupId
        }
    }
    Column(Modifier.fillMaxSize()) {
        FlowRow(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            AssignmentView.entries.forEach { item ->
                FilterChip(selected = item == view, onClick = { view = item; groupId = null }, label = { Text(item.label) })
            }
            Button(onClick = { editing = TeachingAssignment(classId = "", subjectId = "", teacherIds = emptyList(), periodsPerWeek = 1) }) { Text("Thêm phân công") }
            OutlinedButton(onClick = { editing = shown.firstOrNull { it.id == selectedId } }, enabled = shown.any { it.id == selectedId }) { Text("Sửa") }
            OutlinedButton(onClick = { chooseExcelFile()?.let(controller::importAssignments) }) { Text("Nhập PCGD từ Excel") }
            AssignmentTemplateLayout.entries.forEach { layout ->
                OutlinedButton(onClick = { chooseExcelToSave(layout.defaultFileName, "Lưu ${layout.label.lowercase()}")?.let { controller.exportAssignmentTemplate(it, layout) } }) {
                    Text("Mẫu ${layout.label}")
                }
            }
            OutlinedButton(onClick = { chooseExcelToSave("TuanTKB_PCGD.xlsx", "Xuất phân công")?.let(controller::exportAssignments) }) { Text("Xuất PCGD") }
            TextButton(onClick = { confirmClear = true }) { Text("Xóa tất cả") }
        }
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LazyColumn(Modifier.width(180.dp).fillMaxHeight().background(MaterialTheme.colorScheme.surface)) {
                item { GroupRow("Tất cả (${project.assignments.size})", groupId == null) { groupId = null } }
                items(groups.size) { index -> GroupRow(groups[index].second, groups[index].first == groupId) { groupId = groups[index].first } }
            }
            Column(Modifier.weight(1f).fillMaxHeight().background(MaterialTheme.colorScheme.surface)) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
                    Cell("Lớp", 0.7f, true)
                    if (project.school.multipleCampuses) Cell("Cơ sở", 0.95f, true)
                    listOf("Môn" to 1f, "Giáo viên" to 1.4f, "Phòng" to 0.9f, "Tiết/tuần" to 0.6f, "Tối đa/buổi" to 0.7f).forEach { (title, weight) -> Cell(title, weight, true) }
                }
                HorizontalDivider()
                LazyColumn(Modifier.weight(1f)) {
                    items(shown.size, { shown[it].id }, AssignmentExplorerItemContentType({ null }, shown)) { index ->
                        AssignmentExplorerItem(shown, index, project, selectedId, { selectedId = it }, controller)
                    }
                }
            }
        }
    }
    editing?.let { assignment -> AssignmentDialog(project, assignment, { editing = null }) { if (assignment.classId.isBlank()) controller.addAssignment(it) else controller.updateAssignment(it) } }
    controller.assignmentImportPreview?.let { preview ->
        val errors = preview.issues.count { it.severity == IssueSeverity.ERROR }
        AlertDialog(
            onDismissRequest = CancelAssignmentImportRef(controller),
            title = { Text("Xem trước nhập PCGD") },
            text = {
                Column(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Sheet ${preview.sheetName ?: "?"}: ${preview.assignments.size} phân công, $errors lỗi.")
                    Text("Tạo mới: ${preview.createdClasses.size} lớp, ${preview.createdSubjects.size} môn, ${preview.createdTeachers.size} giáo viên, ${preview.createdRooms.size} phòng.")
                    LazyColumn {
                        items(preview.issues.size) { index ->
                            val issue = preview.issues[index]
                            Text((issue.row?.let { "Dòng $it: " } ?: "") + issue.message, color = if (issue.severity == IssueSeverity.ERROR) MaterialTheme.colorScheme.error else Color.Unspecified)
                        }
                    }
                }
            },
            confirmButton = { Button(onClick = ConfirmAssignmentImportRef(controller), enabled = errors == 0) { Text("Nhập") } },
            dismissButton = {
                Row {
                    TextButton(onClick = { chooseExcelToSave("TuanTKB_Loi_PCGD.xlsx", "Lưu báo cáo nhập PCGD")?.let(controller::exportAssignmentImportReport) }) { Text("Xuất báo cáo") }
                    TextButton(onClick = CancelAssignmentImportRef(controller)) { Text("Hủy") }
                }
            },
        )
    }
    if (confirmClear) ConfirmDialog("Xóa toàn bộ phân công?", "Dữ liệu hiện tại được sao lưu tự động trước khi xóa.", { confirmClear = false }, controller::clearAssignments)
}

@Composable
private fun GroupRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.fillMaxWidth().background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}

/** Add or edit one assignment: class, subject, teachers, room, periods per week and per session. */
@Composable
private fun AssignmentDialog(project: SchoolProject, initial: TeachingAssignment, onDismiss: () -> Unit, onSave: (TeachingAssignment) -> Unit) {
    var classId by remember { mutableStateOf(initial.classId.takeIf { it.isNotBlank() }) }
    var subjectId by remember { mutableStateOf(initial.subjectId.takeIf { it.isNotBlank() }) }
    var teacherIds by remember { mutableStateOf(initial.teacherIds) }
    var roomId by remember { mutableStateOf(initial.roomId) }
    var periods by remember { mutableStateOf(initial.periodsPerWeek.toString()) }
    var maxPerSession by remember { mutableStateOf(initial.maxPeriodsPerSession.toString()) }
    val periodsValue = periods.toIntOrNull()?.takeIf { it > 0 }
    val maxValue = maxPerSession.toIntOrNull()?.takeIf { it > 0 }
    val valid = classId != null && subjectId != null && periodsValue != null && maxValue != null
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial.classId.isBlank()) "Thêm phân công" else "Sửa phân công") },
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                EntityChooser("Lớp", project.classes.map { it.id to it.code }, classId) { classId = it }
                EntityChooser("Môn", project.subjects.map { it.id to "${it.code} – ${it.name}" }, subjectId) { subjectId = it }
                EntityChooser("Giáo viên", project.teachers.map { it.id to "${it.timetableName} – ${it.fullName}" }, teacherIds.lastOrNull(), teacherIds.toSet()) { id ->
                    teacherIds = if (id in teacherIds) teacherIds - id else teacherIds + id
                }
                EntityChooser("Phòng", listOf("" to "Không dùng phòng") + project.rooms.map { it.id to it.code }, roomId ?: "") { roomId = it.ifBlank { null } }
                Column(Modifier.width(130.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(periods, { periods = it }, label = { Text("Tiết/tuần") }, isError = periodsValue == null)
                    OutlinedTextField(maxPerSession, { maxPerSession = it }, label = { Text("Tối đa/buổi") }, isError = maxValue == null)
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                onSave(initial.copy(classId = classId!!, subjectId = subjectId!!, teacherIds = teacherIds, roomId = roomId, periodsPerWeek = periodsValue!!, maxPeriodsPerSession = maxValue!!))
                onDismiss()
            }, enabled = valid) { Text("Lưu") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Hủy") } },
        modifier = Modifier.width(900.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
    )
}

/** A short keyboard-navigable list to pick an id; marked ids are shown as chosen too. */
@Composable
private fun EntityChooser(title: String, entries: List<Pair<String, String>>, selectedId: String?, marked: Set<String> = emptySet(), onSelected: (String) -> Unit) {
    val ids = entries.map { it.first }
    Column(Modifier.width(170.dp)) {
        Text(title, fontWeight = FontWeight.Bold)
        LazyColumn(Modifier.heightIn(max = 260.dp).onPreviewKeyEvent(EntityChooserKeyHandler(ids, selectedId, onSelected))) {
            items(entries.size, { entries[it].first }, EntityChooserItemContentType(EntityChooserNullKey, entries)) { index ->
                val (id, label) = entries[index]
                GroupRow(label, id == selectedId || id in marked) { onSelected(id) }
            }
        }
    }
}

/** Moves the choice delta places in the list; the first key press picks the first entry. */
internal fun moveEntity(keyboardIds: List<String>, selectedId: String?, onSelected: (String) -> Unit, delta: Int): Boolean {
    if (keyboardIds.isEmpty()) return false
    val index = keyboardIds.indexOf(selectedId)
    onSelected(keyboardIds[if (index < 0) 0 else (index + delta).coerceIn(0, keyboardIds.lastIndex)])
    return true
}
