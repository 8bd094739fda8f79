/*
 * Represents the three outcomes of an update check: a manifest to offer, already current, or
 * failure text.
 */
package com.evvilor.tuantkb.update

sealed interface UpdateCheckResult {
    data class Available(val manifest: UpdateManifest) : UpdateCheckResult
    data object UpToDate : UpdateCheckResult
    data class Failed(val message: String) : UpdateCheckResult
}
