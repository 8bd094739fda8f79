/*
 * Renders the school-level and campus settings: a school-type picker, a single/multi-campus mode
 * choice and, once multi-campus mode is saved, a dialog with three tabs for editing campuses,
 * pairwise travel rules and a consistency check. Every edit goes through AppController, and each
 * composition reads `controller.project` directly. Only transient UI state is held in `remember`:
 * dropdown open flags, the dialog flag, the selected tab and text-field drafts. The campus mode is
 * hoisted, so a caller can pass a staged value and its handler; otherwise they default to the
 * saved value and `controller.setMultipleCampuses`.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.Campus
import com.evvilor.tuantkb.domain.CampusTravelMode
import com.evvilor.tuantkb.domain.CampusTravelRule
import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.SchoolType
import com.evvilor.tuantkb.domain.campusName
import com.evvilor.tuantkb.domain.newId
import com.evvilor.tuantkb.domain.teacherCampuses
import com.evvilor.tuantkb.domain.travelRule
import com.evvilor.tuantkb.ui.components.ScrollableColumn
import com.evvilor.tuantkb.ui.components.ScrollableDropdownMenu
import com.evvilor.tuantkb.validation.CampusValidator

/**
 * Generic dropdown button showing `label` as the current choice and listing `values` through
 * `text`. Each call site keeps its own open flag, so several pickers on one screen open
 * independently.
 */
@Composable
private fun <T> CampusChoice(label: String, values: List<T>, text: (T) -> String, onSelect: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(
            onClick = { open = true },
            modifier = Modifier.widthIn(min = 170.dp, max = 260.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.06f),
                contentColor = MaterialTheme.colorScheme.onSurface
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.55f)),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 7.dp)
        ) {
            // The weight lets the label fill the remaining button width and ellipsize inside the
            // 260.dp cap, keeping the arrow visible.
            Text(label, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(Modifier.width(8.dp)); Text("▾", color = MaterialTheme.colorScheme.primary)
        }
        // Caps the menu at 240.dp tall so long value lists scroll instead of overflowing.
        ScrollableDropdownMenu(open, { open = false }, maxHeight = 240.dp, 220.dp) {
            // `onSelect` runs before the menu closes, so the caller's state is already updated
            // when the button recomposes with the new label.
            values.forEach { DropdownMenuItem(text = { Text(text(it)) }, onClick = { onSelect(it); open = false }) }
        }
    }
}

@Composable
fun CampusSettings(
    controller: AppController,
    multipleCampuses: Boolean = controller.project.school.multipleCampuses,
    onMultipleCampusesChange: (Boolean) -> Unit = controller::setMultipleCampuses
) {
    // Read on every composition, so lists and counts below reflect the latest project after any
    // controller call.
    val p = controller.project
    var manage by remember { mutableStateOf(false) }
    Text("Cấp học và cơ sở", style = MaterialTheme.typography.titleMedium)
    // Replaces the whole school record through copy, so only `schoolType` changes and every other
    // school field is kept.
    CampusChoice(p.school.schoolType.label, SchoolType.entries.toList(), { it.label }, { controller.updateSchool(p.school.copy(schoolType = it)) })
    // Grades follow the saved school type, so they change as soon as a new type is picked.
    Text("Khối được sử dụng: ${p.school.schoolType.grades.joinToString()}")
    Text("Mô hình cơ sở", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelLarge)
    // The radio buttons only report the chosen mode; it differs from the saved one until it is saved.
    val staged = multipleCampuses != p.school.multipleCampuses
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Selection reflects the passed `multipleCampuses`, which may be staged, not the saved
        // value; clicking only reports the choice upward.
        CampusModeOption(!multipleCampuses, "Chỉ có 1 cơ sở") { onMultipleCampusesChange(false) }
        CampusModeOption(multipleCampuses, "Nhiều cơ sở/phân hiệu") { onMultipleCampusesChange(true) }
        Text(
            if (staged) "Mô hình đang chọn: ${if (multipleCampuses) "Nhiều cơ sở/phân hiệu" else "Chỉ có 1 cơ sở"} · Chưa lưu"
            else "Mô hình hiện tại: ${if (multipleCampuses) "Nhiều cơ sở/phân hiệu" else "Chỉ có 1 cơ sở"}",
            color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall
        )
        // The multi-campus management editor is reachable only once the mode has been saved.
        if (multipleCampuses && !staged) {
            TextButton(onClick = { manage = true }, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 2.dp)) {
                Text("Quản lý cơ sở, di chuyển và kiểm tra")
            }
        }
    }
    // Both conditions are checked again here as well as at the button, so the dialog stays hidden
    // whenever the mode is single or still unsaved, even with `manage` set.
    if (manage && multipleCampuses && !staged) {
        // Remembered inside the `if`, so the tab resets to the first one each time the dialog
        // leaves composition.
        var tab by remember { mutableStateOf(0) }
        // Dismissing the dialog and pressing the close button both just clear `manage`; nothing is
        // saved on close.
        AlertDialog({ manage = false }, { TextButton({ manage = false }) { Text("Đóng") } },
            modifier = Modifier.width(900.dp),
            title = { Text("Cơ sở và di chuyển giữa cơ sở") }, text = { Column(Modifier.heightIn(max = 560.dp)) {
                ScrollableTabRow(selectedTabIndex = tab) {
                    listOf("Cơ sở", "Di chuyển", "Kiểm tra").forEachIndexed { index, title ->
                        Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
                    }
                }
                ScrollableColumn(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (tab) {
                0 -> {
                    // Keying by campus id keeps each row's draft name attached to its campus when
                    // a campus above it is removed.
                    p.campuses.forEach { campus -> key(campus.id) {
                        // Keyed on the saved name, so the draft resets whenever the stored name
                        // changes, for example after a save.
                        var campusName by remember(campus.name) { mutableStateOf(campus.name) }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(campusName, { campusName = it }, Modifier.weight(1f), singleLine = true)
                            TextButton({ controller.saveCampus(campus.copy(name = campusName)) }) { Text("Lưu") }
                            TextButton({ controller.removeCampus(campus.id) }) { Text("Xóa") }
                        }
                        // Counts classes and rooms whose `campusId` equals this campus's id.
                        Text("${p.classes.count { it.campusId == campus.id }} lớp · ${p.rooms.count { it.campusId == campus.id }} phòng")
                    } }
                    var name by remember { mutableStateOf("") }
                    // The add button is enabled only for a non-blank name; after saving, the field
                    // is cleared so the next campus starts empty.
                    Row(verticalAlignment = Alignment.Top) { OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = { Text("Tên cơ sở mới") }); TextButton({ controller.saveCampus(Campus(newId(), name)); name = "" }, enabled = name.isNotBlank()) { Text("Thêm") } }
                }
                1 -> {
                    Text("Quy tắc hai chiều, tính trong cùng buổi. Qua giờ nghỉ trưa được đổi cơ sở. N tiết trống: tiết 1 và N + 2 mới được dạy ở cơ sở khác.")
                    Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(p.preferCampusConsolidation, { controller.preferCampusConsolidation(it) }); Text("Ưu tiên giảm số lần đổi cơ sở trong buổi") }
                    // Visits each unordered pair once by pairing every campus with those before
                    // it. For campuses A, B and C this yields B↔A, C↔A and C↔B: three pairs, none
                    // with itself.
                    p.campuses.forEachIndexed { index, a -> p.campuses.take(index).forEach { b -> key(a.id, b.id) {
                        // A null rule means nothing is stored for the pair; the row then shows
                        // "Chưa thiết lập" and the drafts default to FREE_PERIODS with 1 free
                        // period.
                        val rule = p.travelRule(a.id, b.id)
                        // Keyed on the stored rule, so both drafts reset after a save changes it.
                        var mode by remember(rule) { mutableStateOf(rule?.mode ?: CampusTravelMode.FREE_PERIODS) }
                        var keep by remember(rule) { mutableStateOf((rule?.freePeriods ?: 1).toString()) }
                        Text("${a.name} ↔ ${b.name}${if (rule == null) " — Chưa thiết lập" else ""}")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CampusChoice(mode.label, CampusTravelMode.entries.toList(), { it.label }, { mode = it })
                            // Digits only, at most two of them.
                            if (mode == CampusTravelMode.FREE_PERIODS) { OutlinedTextField(keep, { keep = it.filter(Char::isDigit).take(2) }, Modifier.width(100.dp), label = { Text("Giữ trống") }) }
                            // A free-period rule can only be saved with a count from 0 to 10.
                            TextButton(
                                {
                                    // Saving is enabled for any non-free-period mode, but a
                                    // free-period rule needs a count from 0 to 10; an empty field
                                    // parses to -1 and disables it. For other modes the hidden
                                    // count is still sent, falling back to 1 when it does not
                                    // parse. Example: FREE_PERIODS with "3" saves 3.
                                    controller.saveTravelRule(CampusTravelRule(a.id, b.id, mode, keep.toIntOrNull() ?: 1))
                                },
                                enabled = mode != CampusTravelMode.FREE_PERIODS || (keep.toIntOrNull() ?: -1) in 0..10
                            ) { Text("Lưu quy tắc") }
                        }
                    } } }
                }
                2 -> {
                    // A class counts as missing when its `campusId` is blank or matches no
                    // existing campus, such as a campus that was removed.
                    val missingClasses = p.classes.count { it.campusId.isBlank() || p.campuses.none { campus -> campus.id == it.campusId } }
                    val missingRooms = p.rooms.count { it.campusId.isBlank() || p.campuses.none { campus -> campus.id == it.campusId } }
                    // Shows how many classes have a valid campus out of the total, using the
                    // missing count from above.
                    Text("${p.classes.size - missingClasses}/${p.classes.size} lớp đã xác định cơ sở")
                    if (missingClasses > 0 || missingRooms > 0) Text("Cần bổ sung: $missingClasses lớp, $missingRooms phòng chưa gán cơ sở. Hãy sửa trực tiếp tại danh mục lớp/phòng chức năng.", color = MaterialTheme.colorScheme.error)
                    // Keeps only teachers whose derived campus collection holds more than one
                    // entry.
                    val multiSite = p.teacherCampuses().filterValues { it.size > 1 }
                    Text("${multiSite.size} giáo viên dạy nhiều cơ sở (tự suy ra từ PCGD)")
                    multiSite.forEach { (teacherId, campusIds) ->
                        val teacherName = p.teachers.first { it.id == teacherId }.fullName
                        // Campus names are joined with the default comma separator.
                        val campusNames = campusIds.joinToString { p.campusName(it) }
                        // Counts distinct classes across the teacher's assignments, so two
                        // assignments for the same class count once.
                        val classCount = p.assignments.filter { teacherId in it.teacherIds }.map { it.classId }.distinct().size
                        Text("$teacherName: $campusNames · $classCount lớp")
                    }
                    // Only ERROR-severity issues are listed; issues of any other severity are
                    // dropped.
                    val errors = CampusValidator.validate(p).filter { it.severity == IssueSeverity.ERROR }
                    errors.forEach { Text(it.detail, color = MaterialTheme.colorScheme.error) }
                }
            }
                }
            } }
        )
    }
}

/**
 * Radio row for one campus mode; only the radio button reacts to clicks, and the label is plain
 * text.
 */
@Composable
private fun CampusModeOption(selected: Boolean, label: String, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick)
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}
