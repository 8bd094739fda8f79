/*
 * Holds one validation finding as title, detail text and an IssueSeverity.
 */
package com.evvilor.tuantkb.domain

data class ValidationIssue(
    val title: String,
    val detail: String,
    val severity: IssueSeverity,
)
