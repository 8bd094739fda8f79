/*
 * One exported solver-diagnostic row: subject, teacher and class, with remaining periods, cause,
 * blocked slots and suggestion text.
 */
package com.evvilor.tuantkb.excel

data class SolveDiagnosticExportRow(
    val subject: String,
    val teacher: String,
    val classCode: String,
    val remainingPeriods: Int,
    val cause: String,
    val blockedSlots: Int,
    val detail: String,
    val proposal: String,
    val action: String,
)
