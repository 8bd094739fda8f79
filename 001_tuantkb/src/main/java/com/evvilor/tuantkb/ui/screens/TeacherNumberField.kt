/*
 * Lists five numeric teacher limits, each pairing a Vietnamese label with help text; values()
 * returns them in declaration order.
 */
package com.evvilor.tuantkb.ui.screens

internal enum class TeacherNumberField(val label: String, val help: String) {
    MAX_PERIODS("Tối đa số tiết trong một buổi", "Ví dụ: nhập 4 nếu giáo viên không được dạy quá 4 tiết trong cùng ca."),
    MAX_DAYS("Tối đa số ngày dạy trong tuần", "Dùng để dồn lịch cho giáo viên thỉnh giảng, kiêm nhiệm hoặc có lịch cố định."),
    /**
     * The help text says a day may hold one or two sessions, so this count can exceed MAX_DAYS.
     */
    MAX_SESSIONS("Tối đa số buổi dạy trong tuần", "Một ngày có thể có 1–2 buổi tùy cấu hình nhà trường."),
    MAX_MORNING("Tối đa số buổi sáng trong tuần", "Giới hạn riêng số ca sáng giáo viên phải dạy."),
    MAX_AFTERNOON("Tối đa số buổi chiều trong tuần", "Giới hạn riêng số ca chiều giáo viên phải dạy.")
}
