/*
 * Downloads the given update and launches its installer, with downloadingUpdate set while this
 * runs. An exception from either step becomes a notice with its message. Success closes the update
 * dialog and posts a notice naming the version.
 */
package com.evvilor.tuantkb.ui

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.update.UpdateManifest
import com.evvilor.tuantkb.update.UpdateService

internal suspend fun installUpdate(
    downloadingUpdate: MutableState<Boolean>,
    updateService: UpdateService,
    manifest: UpdateManifest,
    updateDialogOpen: MutableState<Boolean>,
    operationNotice: MutableState<String?>,
) {
    downloadingUpdate.value = true
    runCatching {
        val path = updateService.download(manifest)
        updateService.launchInstaller(path)
        // onSuccess does not use this returned path.
        path
    }.onSuccess {
        updateDialogOpen.value = false
        operationNotice.value = "Đã mở bộ cài TuanTKB ${manifest.version}. Hãy đóng ứng dụng khi bộ cài yêu cầu."
    }.onFailure { error ->
        operationNotice.value = "Không thể cập nhật: ${error.message}"
    }
    // Reached after success or failure, because runCatching has caught any exception.
    downloadingUpdate.value = false
}
