package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/**
 * Rule cấu hình tiết đôi cho một môn học.
 *
 * @param subjectId id môn cần áp dụng
 * @param classId   id lớp, có thể null
 * @param doublePeriodsPerWeek số tiết đôi trong tuần
 * @param blockLength         kích thước mỗi block
 */
@Serializable
data class SubjectConsecutiveRule(
    val subjectId: String,
    val classId: String? = null,
    val doublePeriodsPerWeek: Int = 0,
    val blockLength: Int = 2,
)
