/*
 * Holds the rooms an import produced together with the issues it reported.
 */
package com.evvilor.tuantkb.domain

data class RoomImportResult(
    val rooms: List<Room>,
    val issues: List<ImportIssue>,
)
