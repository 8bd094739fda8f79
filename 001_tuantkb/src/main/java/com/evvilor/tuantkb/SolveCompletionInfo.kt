/*
 * Bundles the result of one solve run, with placement counts, stop flags, diagnostics and optional
 * before/after optimization quality, and derives the unplaced count and placement percentage from
 * the two period counts.
 */
package com.evvilor.tuantkb

import com.evvilor.tuantkb.solver.OptimizationMode
import com.evvilor.tuantkb.solver.OptimizationProfile
import com.evvilor.tuantkb.solver.OptimizationStopReason
import com.evvilor.tuantkb.solver.TimetableQualityKpis
import com.evvilor.tuantkb.solver.UnplacedDiagnostic

data class SolveCompletionInfo(
    val placedPeriods: Int,
    val totalPeriods: Int,
    val attempts: Int,
    val cancelled: Boolean,
    val timedOut: Boolean = false,
    val timeLimitMinutes: Int = 0,
    val diagnostics: List<UnplacedDiagnostic> = emptyList(),
    val optimization: Boolean = false,
    val optimizationProfile: OptimizationProfile? = null,
    val optimizationMode: OptimizationMode? = null,
    val optimizationStopReason: OptimizationStopReason? = null,
    val qualityBefore: Int? = null,
    val qualityAfter: Int? = null,
    val qualityKpisBefore: TimetableQualityKpis? = null,
    val qualityKpisAfter: TimetableQualityKpis? = null,
    val elapsedMillis: Long = 0L
) {
    /**
     * Clamped at zero, so a placed count above the total yields 0 rather than a negative number.
     */
    val unplacedPeriods: Int
        get() = (totalPeriods - placedPeriods).coerceAtLeast(0)

    /**
     * Truncates toward zero, so 7 of 9 gives 700/9 = 77.7 → 77; a zero total returns 0 without
     * dividing.
     */
    val placementPercent: Int
        get() = if (totalPeriods == 0) 0 else ((placedPeriods * 100f) / totalPeriods).toInt().coerceAtLeast(0)
}
