/*
 * Runs one update check and reports it through Compose state. The checkingUpdate flag is set
 * before the service call and cleared after it, and the status message shows progress and then the
 * outcome. A found update is stored before the settings panel closes and the update dialog opens.
 */
package com.evvilor.tuantkb.ui

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.update.UpdateCheckResult
import com.evvilor.tuantkb.update.UpdateManifest
import com.evvilor.tuantkb.update.UpdateService

internal suspend fun checkForUpdate(
    updateService: UpdateService,
    checkingUpdate: MutableState<Boolean>,
    updateStatusMessage: MutableState<String?>,
    updateManifest: MutableState<UpdateManifest?>,
    settingsOpen: MutableState<Boolean>,
    updateDialogOpen: MutableState<Boolean>,
) {
    checkingUpdate.value = true
    updateStatusMessage.value = "Đang kiểm tra phiên bản mới..."
    when (val result = updateService.check()) {
        is UpdateCheckResult.Available -> {
            // Set before updateDialogOpen, so the manifest is already in place when the dialog
            // flag turns true.
            updateManifest.value = result.manifest
            updateStatusMessage.value = "Đã tìm thấy phiên bản ${result.manifest.version}."
            settingsOpen.value = false
            updateDialogOpen.value = true
        }
        UpdateCheckResult.UpToDate -> {
            updateStatusMessage.value = "Bạn đang dùng phiên bản mới nhất."
        }
        is UpdateCheckResult.Failed -> {
            // Failed carries its own message, which is shown as the status text.
            updateStatusMessage.value = result.message
        }
    }
    checkingUpdate.value = false
}
