package com.evvilor.tuantkb.domain

import kotlinx.serialization.Serializable

/**
 * Nhóm cấu hình chia ca theo campus + tập lớp.
 */
@Serializable
data class ShiftSplitGroup(
    val id: String = newId(),
    /** Campus áp dụng rule. */
    val campusId: String,
    /** Các lớp thuộc nhóm. */
    val classIds: List<String> = emptyList(),
    /** Môn học thuộc buổi được chia ca. */
    val shiftedSubjectIds: List<String> = emptyList(),
    /** Buổi được chia ca (mặc định AFTERNOON). */
    val shiftedSession: Session = Session.AFTERNOON,
    /** Buổi còn lại (mặc định MORNING). */
    val otherSession: Session = Session.MORNING,
    val enabled: Boolean = true
)
