/*
 * Builds the app's top-level screen inside TuanTheme: a header with project actions and license
 * state, a row of step buttons that picks which screen fills the middle, stacked notices drawn
 * from the controller, and a status line at the bottom. All screens share the one AppController
 * passed in, while step, dialog flags and update state live in remembered local state. An update
 * check runs once when the composition starts, and the settings, update and new-project dialogs
 * are drawn over the layout whenever their flags are true. The private Notice row renders every
 * banner with its own colour and action slot.
 */
package com.evvilor.tuantkb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.AppVersion
import com.evvilor.tuantkb.update.UpdateManifest
import com.evvilor.tuantkb.update.UpdatePreferences
import com.evvilor.tuantkb.update.UpdateService
import kotlinx.coroutines.launch
import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.license.LicenseMode
import com.evvilor.tuantkb.license.LicenseStatus
import com.evvilor.tuantkb.ui.components.AppStep
import com.evvilor.tuantkb.ui.screens.AssignmentsScreen
import com.evvilor.tuantkb.ui.screens.DataScreen
import com.evvilor.tuantkb.ui.screens.RequirementsScreen
import com.evvilor.tuantkb.ui.screens.ScheduleScreen
import com.evvilor.tuantkb.ui.screens.DismissFixedPlacementNoticeAction
import com.evvilor.tuantkb.ui.theme.TuanTheme

/** Khung chính: thanh 4 bước, màn hình của bước đang chọn, các thông báo và dòng trạng thái. */
@Composable
fun TuanTkbApp(controller: AppController, licenseStatus: LicenseStatus, onOpenActivation: () -> Unit) {
    TuanTheme {
        // Step starts at DATA each time this composable enters composition; remember keeps it only
        // across recompositions.
        var step by remember { mutableStateOf(AppStep.DATA) }
        var confirmNewProject by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // The update service and preferences are created once and reused, so the startup check and
        // both dialogs share them.
        val updateService = remember { UpdateService() }
        val preferences = remember { UpdatePreferences() }
        // These MutableState holders are passed as objects rather than delegated, so the functions
        // they are handed to can set them and trigger recomposition.
        val checkingUpdate = remember { mutableStateOf(false) }
        val downloadingUpdate = remember { mutableStateOf(false) }
        val updateStatusMessage = remember { mutableStateOf<String?>(null) }
        val updateManifest = remember { mutableStateOf<UpdateManifest?>(null) }
        val settingsOpen = remember { mutableStateOf(false) }
        val updateDialogOpen = remember { mutableStateOf(false) }
        // A non-null operationNotice shows a dismissible banner; it is handed to installUpdate,
        // and the banner's close button resets it to null.
        val operationNotice = remember { mutableStateOf<String?>(null) }
        // Keyed on Unit, this runs once per entry into composition; automaticCheck is read at that
        // moment, and results flow back through the three setter lambdas.
        LaunchedEffect(Unit) {
            checkForUpdate(updateService, preferences.automaticCheck, { checkingUpdate.value = it }, { updateManifest.value = it }, { updateDialogOpen.value = it })
        }
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("TuanTKB", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                    // weight(1f) lets the school name take the leftover width, cut to one line, so
                    // the buttons to its right stay visible.
                    Text(controller.project.school.name, Modifier.weight(1f), color = MaterialTheme.colorScheme.secondary, maxLines = 1)
                    TextButton(onClick = { confirmNewProject = true }) { Text("Dự án mới") }
                    // A null from chooseBackupToSave skips the export; the restore button below
                    // uses the same null guard.
                    TextButton(onClick = { chooseBackupToSave()?.let(controller::exportBackup) }) { Text("Sao lưu") }
                    TextButton(onClick = { chooseBackupToRestore()?.let(controller::restoreBackup) }) { Text("Khôi phục") }
                    TextButton(onClick = { settingsOpen.value = true }) { Text("Cài đặt") }
                    FilledTonalButton(onClick = onOpenActivation) {
                        Text(
                            when (licenseStatus.mode) {
                                LicenseMode.ACTIVATED -> "Bản quyền: đã kích hoạt"
                                // A TRIAL status with a null day count shows 0 days; any mode
                                // other than ACTIVATED or TRIAL falls to the activation label.
                                LicenseMode.TRIAL -> "Dùng thử: còn ${licenseStatus.trialDaysRemaining ?: 0} ngày"
                                else -> "Kích hoạt bản quyền"
                            }
                        )
                    }
                }
                Row(
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 12.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Buttons follow AppStep.entries in declaration order; the current step gets a
                    // filled Button and the others outlined ones, and any click just sets step.
                    AppStep.entries.forEach { item ->
                        val label = "${item.number}. ${item.title}"
                        if (item == step) Button(onClick = { step = item }) { Text(label) }
                        else OutlinedButton(onClick = { step = item }) { Text(label) }
                    }
                }
                HorizontalDivider()
                // Banners stack in fixed order: fixed-placement notice, operation notice, first
                // integrity warning, then the import report; each appears only when its source is
                // non-null or non-empty.
                controller.fixedPlacementNotice?.let { notice ->
                    Notice(notice, Color(0xFFFFF4D6)) { TextButton(onClick = DismissFixedPlacementNoticeAction(controller)) { Text("Đóng") } }
                }
                operationNotice.value?.let { notice ->
                    Notice(notice, Color(0xFFE4EEFB)) { TextButton(onClick = { operationNotice.value = null }) { Text("Đóng") } }
                }
                // Only the first integrity warning is shown and its banner has no close action, so
                // it stays until the controller's list is empty.
                controller.placementIntegrityWarning.firstOrNull()?.let { issue ->
                    Notice("Cảnh báo toàn vẹn xếp tiết: ${issue.detail}", Color(0xFFFDE2E1)) {}
                }
                // The summary counts ERROR issues against the total and lists at most five
                // messages, each prefixed with its row when one is set; for example 7 issues with
                // 2 errors reads 2 then 7 and shows only the first five messages.
                if (controller.importIssues.isNotEmpty()) {
                    val issues = controller.importIssues
                    Notice(
                        "Báo cáo nhập: ${issues.count { it.severity == IssueSeverity.ERROR }} lỗi, ${issues.size} ghi chú. " +
                            issues.take(5).joinToString("; ") { (it.row?.let { row -> "Dòng $row: " } ?: "") + it.message },
                        Color(0xFFE4EEFB),
                    ) { TextButton(onClick = controller::clearImportReport) { Text("Đóng") } }
                }
                // weight(1f) gives the step screen all the height left after the header, notices
                // and status line.
                Box(Modifier.weight(1f).fillMaxWidth().padding(12.dp)) {
                    // The when covers all four AppStep values, so adding a step needs a branch
                    // here.
                    when (step) {
                        AppStep.DATA -> DataScreen(controller)
                        AppStep.ASSIGNMENTS -> AssignmentsScreen(controller)
                        AppStep.REQUIREMENTS -> RequirementsScreen(controller)
                        AppStep.SCHEDULE -> ScheduleScreen(controller)
                    }
                }
                HorizontalDivider()
                Text(controller.statusMessage, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), style = MaterialTheme.typography.bodySmall)
            }
        }
        // automatic is remembered inside this branch, so it reloads from preferences each time the
        // dialog opens; every checkbox change is written straight to preferences.
        if (settingsOpen.value) {
            var automatic by remember { mutableStateOf(preferences.automaticCheck) }
            AlertDialog(
                onDismissRequest = { settingsOpen.value = false },
                title = { Text("Cài đặt") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(automatic, onCheckedChange = { automatic = it; preferences.automaticCheck = it })
                            Text("Tự kiểm tra bản cập nhật khi mở phần mềm")
                        }
                        Text("Phiên bản hiện tại: ${AppVersion.NAME}", color = MaterialTheme.colorScheme.secondary)
                        updateStatusMessage.value?.let { Text(it) }
                    }
                },
                confirmButton = {
                    Button(
                        onClick = { scope.launch { checkForUpdate(updateService, checkingUpdate, updateStatusMessage, updateManifest, settingsOpen, updateDialogOpen) } },
                        enabled = !checkingUpdate.value,
                    ) { Text(if (checkingUpdate.value) "Đang kiểm tra..." else "Kiểm tra ngay") }
                },
                dismissButton = { TextButton(onClick = { settingsOpen.value = false }) { Text("Đóng") } },
            )
        }
        // Reading the manifest into a local lets the null check smart-cast it for use inside the
        // dialog lambdas.
        val manifest = updateManifest.value
        if (updateDialogOpen.value && manifest != null) {
            AlertDialog(
                onDismissRequest = { if (!manifest.mandatory) updateDialogOpen.value = false },
                title = { Text("Có phiên bản mới ${manifest.version}") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Phiên bản hiện tại: ${AppVersion.NAME}")
                        if (manifest.mandatory) Text("Đây là bản cập nhật bắt buộc.", color = MaterialTheme.colorScheme.error)
                        manifest.notes.forEach { Text("• $it") }
                    }
                },
                confirmButton = {
                    Button(
                        onClick = { scope.launch { installUpdate(downloadingUpdate, updateService, manifest, updateDialogOpen, operationNotice) } },
                        enabled = !downloadingUpdate.value,
                    ) { Text(if (downloadingUpdate.value) "Đang tải..." else "Tải và cài đặt") }
                },
                dismissButton = { if (!manifest.mandatory) TextButton(onClick = { updateDialogOpen.value = false }) { Text("Để sau") } },
            )
        }
        if (confirmNewProject) {
            AlertDialog(
                onDismissRequest = { confirmNewProject = false },
                title = { Text("Tạo dự án mới?") },
                text = { Text("Dữ liệu hiện tại sẽ được sao lưu tự động trước khi xóa.") },
                confirmButton = { Button(onClick = { confirmNewProject = false; controller.newProject() }) { Text("Tạo mới") } },
                dismissButton = { TextButton(onClick = { confirmNewProject = false }) { Text("Hủy") } },
            )
        }
    }
}

/**
 * Draws one full-width banner: the text takes the remaining width and the action slot sits at the
 * end, which may emit nothing, as with the integrity warning.
 */
@Composable
private fun Notice(text: String, color: Color, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().background(color).padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        action()
    }
}
