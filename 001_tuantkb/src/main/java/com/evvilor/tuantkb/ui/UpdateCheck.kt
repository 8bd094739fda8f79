/*
 * Runs one update check, but only when automatic checks are enabled, and reports progress and any
 * available manifest through the given setters.
 */
package com.evvilor.tuantkb.ui

import com.evvilor.tuantkb.update.UpdateCheckResult
import com.evvilor.tuantkb.update.UpdateManifest
import com.evvilor.tuantkb.update.UpdateService

internal suspend fun checkForUpdate(
    updateService: UpdateService,
    automaticUpdateCheck: Boolean,
    setCheckingUpdate: (Boolean) -> Unit,
    setUpdateManifest: (UpdateManifest) -> Unit,
    setUpdateDialogOpen: (Boolean) -> Unit,
) {
    // When automatic checks are off, none of the setters is called.
    if (!automaticUpdateCheck) return

    setCheckingUpdate(true)
    when (val result = updateService.check()) {
        is UpdateCheckResult.Available -> {
            setUpdateManifest(result.manifest)
            setUpdateDialogOpen(true)
        }
        // Up-to-date and failed results do nothing, so the dialog stays as it was.
        UpdateCheckResult.UpToDate,
        is UpdateCheckResult.Failed,
        -> Unit
    }
    setCheckingUpdate(false)
}
