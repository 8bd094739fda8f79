package com.evvilor.tuantkb.data

import java.nio.file.Path
import java.time.LocalDateTime

/** Một bản lưu timetable. */
data class TimetableHistoryEntry(
    val file: Path,
    val savedAt: java.time.LocalDateTime,
    val projectId: String,
    val placedPeriods: Int,
    val totalPeriods: Int,
)
