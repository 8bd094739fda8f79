/*
 * Pairs the subjects produced by an import with the issues it collected.
 */
package com.evvilor.tuantkb.domain

data class SubjectImportResult(
    val subjects: List<Subject>,
    val issues: List<ImportIssue>,
)
