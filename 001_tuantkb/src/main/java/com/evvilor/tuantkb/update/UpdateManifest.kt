/*
 * Describes a published release in serializable form; when decoding, only fileName, notes and
 * mandatory may be absent from the input.
 */
package com.evvilor.tuantkb.update

import kotlinx.serialization.Serializable

@Serializable
data class UpdateManifest(
    val product: String,
    val version: String,
    val downloadUrl: String,
    val fileName: String = "TuanTKB-Setup.exe",
    val sha256: String,
    val notes: List<String> = emptyList(),
    val mandatory: Boolean = false,
)
