package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement

/**
 * Flags default to false and diagnostics to empty, so callers may pass only placements, unplaced
 * and attempts.
 */
data class SolverResult(
    val placements: List<LessonPlacement>,
    val unplaced: List<UnplacedLesson>,
    val attempts: Int,
    val cancelled: Boolean = false,
    /** Dừng vì cạn ngân sách thời gian. */
    val timedOut: Boolean = false,
    /** Chẩn đoán rút gọn cho mỗi tiết chưa xếp. */
    val diagnostics: List<UnplacedDiagnostic> = emptyList(),
    /** Lý do pha tối ưu dừng; null nếu không có. */
    val optimizationStopReason: OptimizationStopReason? = null,
)
