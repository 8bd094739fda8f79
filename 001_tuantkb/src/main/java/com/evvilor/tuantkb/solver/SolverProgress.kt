package com.evvilor.tuantkb.solver

data class SolverProgress(
    val attempt: Int,
    val maxAttempts: Int,
    val placedPeriods: Int,
    val totalPeriods: Int,
    /** Thời gian đã chạy (ms); bằng 0 khi không đo. */
    val elapsedMillis: Long = 0L,
    /** Ngân sách thời gian của lần chạy (ms). */
    val timeLimitMillis: Long = 0L,
) {
    val unplacedPeriods: Int get() = (totalPeriods - placedPeriods).coerceAtLeast(0)
    /**
     * Returns 0 when there are no periods rather than dividing by zero; e.g. 3 of 12 gives 0.25.
     */
    val placementFraction: Float
        get() = if (totalPeriods == 0) 0f
        else (placedPeriods.toFloat() / totalPeriods).coerceIn(0f, 1f)
}
