package com.evvilor.tuantkb.ui.screens

/**
 * Các thẻ dữ liệu: trường & lịch học cùng 4 danh mục.
 */
enum class DataTab(val label: String, val hint: String) {
    /**
     * values() and ordinal follow this declaration order, so moving an entry changes both.
     */
    SCHOOL("Trường & lịch học", "Thông tin chung"),
    CLASSES("Lớp học", "Danh mục lớp"),
    TEACHERS("Giáo viên", "Danh mục GV"),
    SUBJECTS("Môn học", "Danh mục môn"),
    ROOMS("Phòng chức năng", "Phòng chức năng"),
}
