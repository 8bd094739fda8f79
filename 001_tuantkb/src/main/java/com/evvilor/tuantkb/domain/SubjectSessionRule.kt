/*
 * Serializable record of one subject's session mode and morning and afternoon period counts.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

@Serializable
data class SubjectSessionRule(
    val subjectId: String,
    val mode: SubjectSessionMode = SubjectSessionMode.MORNING_ONLY,
    val morningPeriods: Int = 0,
    val afternoonPeriods: Int = 0,
)
