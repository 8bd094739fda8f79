/*
 * Lists constraint target types, each with a display title and short marker.
 */
package com.evvilor.tuantkb.ui.screens

enum class ConstraintTarget(val title: String, val marker: String) {
    TEACHER("Giáo viên", "GV"),
    SUBJECT("Môn học", "M"),
    CLASS("Lớp học", "L"),
    GROUP("Nhóm môn", "N"),
    ROOM("Phòng chức năng", "P")
}
