/*
 * Lists the four workflow steps in order, each with its display number, title and subtitle.
 */
package com.evvilor.tuantkb.ui.components

enum class AppStep(val number: Int, val title: String, val subtitle: String) {
    DATA(1, "Chuẩn bị dữ liệu", "Trường, lớp, GV, môn, phòng"),
    ASSIGNMENTS(2, "Phân công giảng dạy", "Nhập và kiểm tra số tiết"),
    REQUIREMENTS(3, "Thiết lập ràng buộc", "Các yêu cầu và giới hạn"),
    SCHEDULE(4, "Xếp và hoàn thiện", "Xếp, chỉnh sửa và xuất TKB"),
}
