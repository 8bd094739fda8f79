/*
 * Serializable group rule: optional per-session caps on periods and distinct subjects, plus a list
 * of class ids.
 */
package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

@Serializable
data class SubjectGroupRule(
    val groupId: String,
    val maxPeriodsPerSession: Int? = null,
    val maxDistinctSubjectsPerSession: Int? = null,
    val classIds: List<String> = emptyList(),
) {
    /**
     * Only the two caps are checked, so a rule with class ids but no caps still counts as empty.
     */
    val isEmpty: Boolean
        get() = maxPeriodsPerSession == null && maxDistinctSubjectsPerSession == null
}
