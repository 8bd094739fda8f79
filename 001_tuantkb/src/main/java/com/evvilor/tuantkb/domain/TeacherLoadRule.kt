package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/**
 * Giới hạn tải dạy của một giáo viên; null là không giới hạn.
 */
@Serializable
data class TeacherLoadRule(
    val teacherId: String,
    val maxTeachingDaysPerWeek: Int? = null,
    val maxSessionsPerWeek: Int? = null,
    val maxPeriodsPerSession: Int? = null,
    val maxMorningSessionsPerWeek: Int? = null,
    val maxAfternoonSessionsPerWeek: Int? = null,
    val oneSessionPerDay: Boolean = false,
    /** Ưu tiên dạy tập trung: bộ tối ưu gom lịch để giảm ngày/buổi phải đến trường. */
    val compact: Boolean = false,
) {
    val isEmpty: Boolean
        get() = maxTeachingDaysPerWeek == null &&
            maxSessionsPerWeek == null &&
            maxPeriodsPerSession == null &&
            maxMorningSessionsPerWeek == null &&
            maxAfternoonSessionsPerWeek == null &&
            !oneSessionPerDay &&
            !compact
}
