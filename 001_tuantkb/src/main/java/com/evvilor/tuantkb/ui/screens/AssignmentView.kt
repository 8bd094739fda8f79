/*
 * Lists the ways to group assignments, each with a Vietnamese label for display.
 */
package com.evvilor.tuantkb.ui.screens

internal enum class AssignmentView(val label: String) {
    CLASS("Theo lớp"),
    TEACHER("Theo GV"),
    SUBJECT("Theo môn"),
    ROOM("Theo phòng"),
}
