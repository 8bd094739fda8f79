/*
 * Chooses whose timetable is shown: a class's, a teacher's or a room's.
 */
package com.evvilor.tuantkb.ui

enum class ScheduleViewMode {
    CLASS,
    TEACHER,
    ROOM,
}
