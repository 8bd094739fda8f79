package com.evvilor.tuantkb.domain

/** An issue produced while importing, optionally tied to a row. */
data class ImportIssue(
    val row: Int?,
    val message: String,
    val severity: IssueSeverity,
)
