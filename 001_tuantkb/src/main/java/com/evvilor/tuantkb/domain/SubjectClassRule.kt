/*
 * Holds one subject-and-class pair's optional scheduling limits as a serializable value; a limit
 * counts as unset when it is null or false.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

@Serializable
data class SubjectClassRule(
    val subjectId: String,
    val classId: String,
    val sessionMode: SubjectSessionMode? = null,
    val maxPeriodsPerSession: Int? = null,
    val maxMorningPeriodsPerWeek: Int? = null,
    val maxAfternoonPeriodsPerWeek: Int? = null,
    val alternateDays: Boolean = false,
    val oneSessionPerDay: Boolean = false,
) {
    /**
     * True only when all four nullable limits are null and both flags are false, ignoring the two
     * ids.
     */
    fun isEmpty(): Boolean =
        sessionMode == null &&
            maxPeriodsPerSession == null &&
            maxMorningPeriodsPerWeek == null &&
            maxAfternoonPeriodsPerWeek == null &&
            !alternateDays &&
            !oneSessionPerDay
}
