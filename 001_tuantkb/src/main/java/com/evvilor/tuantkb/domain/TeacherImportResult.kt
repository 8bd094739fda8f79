/*
 * Pairs a list of teachers with a list of ImportIssue entries.
 */
package com.evvilor.tuantkb.domain

data class TeacherImportResult(
    val teachers: List<Teacher>,
    val issues: List<ImportIssue>,
)
