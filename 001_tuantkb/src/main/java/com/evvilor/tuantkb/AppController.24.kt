package com.evvilor.tuantkb

import androidx.compose.runtime.snapshots.Snapshot
import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.solver.BasicTimetableSolver
import com.evvilor.tuantkb.solver.OptimizationMode
import com.evvilor.tuantkb.solver.OptimizationProfile
import com.evvilor.tuantkb.solver.OptimizationStopReason
import com.evvilor.tuantkb.solver.SolverProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppController(
    private val store: ProjectStore,
    private val solver: BasicTimetableSolver,
) {
/**
 * Written by stopSolving on the caller's thread and read by the shouldCancel lambda on a
 * Dispatchers.Default thread, so it needs to be volatile.
 */
@Volatile
    private var stopSolvingRequested = false

    suspend fun optimizeTimetable(mode: OptimizationMode) {
        // Optimization only reworks a complete timetable. With no placements or any unplaced
        // lesson, it sets the message and returns without changing state.
        if (isSolving || project.placements.isEmpty() || calculateUnplaced(project).isNotEmpty()) {
            statusMessage = "Cần xếp đủ 100% trước khi tối ưu thời khóa biểu."
            return
        }
        val sourceProject = project
        val profile = OptimizationProfile.FULL_POWER
        val requiredSessions = sourceProject.assignments.sumOf { it.periodsPerWeek }
        // Before-metrics use the same profile as the after-metrics so the before → after penalty
        // figures are comparable.
        val beforePenalty = solver.qualityPenalty(sourceProject, placements = sourceProject.placements, optimizationProfile = profile)
        val beforeKpis = solver.qualityKpis(sourceProject, sourceProject.placements, profile)
        isSolving = true
        isOptimizationInProgress = true
        isStoppingSolver = false
        stopSolvingRequested = false
        solveCompletion = null
        // bestPlaced equals target because every session is already placed.
        solverProgress = SolverProgress(
            evaluatedStates = 0,
            maxStates = 1_000_000,
            bestPlaced = requiredSessions,
            target = requiredSessions,
            elapsedMillis = 0L,
            timeLimitMillis = mode.maxDurationMillis,
        )
        // Minutes use integer division, so 90_000 ms shows as 1.
        statusMessage = "Đang ${mode.label.lowercase()} · tối đa ${mode.maxDurationMillis / 60_000L} phút..."
        val startedAt = System.nanoTime()
        runCatching {
            withContext(Dispatchers.IO) {
                // The backup is taken before the solver runs, and a failure here aborts the
                // optimization.
                store.createAutomaticBackup(sourceProject, "before-optimize")
            }
            val result = withContext(Dispatchers.Default) {
                // Progress arrives on a background thread, so solverProgress is set inside a
                // mutable snapshot.
                solver.optimizeLocalSearch(
                    project = sourceProject,
                    warmStart = sourceProject.placements,
                    optimizationProfile = profile,
                    optimizationMode = mode,
                    maxEvaluatedStates = 500_000,
                    timeLimitMillis = mode.maxDurationMillis,
                    onProgress = { progress -> Snapshot.withMutableSnapshot { solverProgress = progress } },
                    shouldCancel = { stopSolvingRequested },
                )
            }
            // Validate optimization result before accepting
            val integrityIssues = solver.validatePlacementIntegrity(sourceProject, result.placements)
            // A result that breaks integrity is thrown into onFailure, so the project keeps its
            // original placements.
            if (integrityIssues.isNotEmpty()) {
                val issueText = integrityIssues.joinToString("\n") { "• ${it.message}" }
                throw IllegalStateException("Kết quả tối ưu bị từ chối vì vi phạm toàn vẹn placement:\n$issueText")
            }
            val afterPenalty = solver.qualityPenalty(sourceProject, placements = result.placements, optimizationProfile = profile)
            val afterKpis = solver.qualityKpis(sourceProject, result.placements, profile)
            unplacedLessons = result.unplaced
            updateProject(sourceProject.copy(placements = result.placements), preservePlacements = true)
            solveCompletion = SolveCompletionInfo(
                placedCount = result.placements.size,
                totalRequired = requiredSessions,
                attempts = result.attempts,
                cancelled = result.cancelled,
                timedOut = result.timedOut,
                timeLimitMinutes = (mode.maxDurationMillis / 60_000L).toInt(),
                diagnostics = result.diagnostics,
                optimizationMode = true,
                optimizationProfile = profile,
                optimizationNeedMode = mode,
                optimizationStopReason = result.optimizationStopReason,
                penaltyBefore = beforePenalty,
                penaltyAfter = afterPenalty,
                kpisBefore = beforeKpis,
                kpisAfter = afterKpis,
                solveElapsedMillis = ((System.nanoTime() - startedAt) / 1_000_000L).coerceAtLeast(0L),
            )
            statusMessage = when {
                result.cancelled -> "Đã dừng tối ưu và giữ phương án tốt nhất: điểm phạt $beforePenalty → $afterPenalty."
                result.timedOut -> "Đã hết ${mode.maxDurationMillis / 60_000L} phút tối ưu; giữ phương án tốt nhất: điểm phạt $beforePenalty → $afterPenalty."
                result.optimizationStopReason == OptimizationStopReason.TARGET_REACHED -> "${mode.label} đã đạt yêu cầu và dừng sớm: điểm phạt $beforePenalty → $afterPenalty."
                else -> "${mode.label} đã hội tụ và dừng sớm: điểm phạt $beforePenalty → $afterPenalty."
            }
        }.onFailure { throwable -> statusMessage = "Không thể tối ưu TKB: ${throwable.message}" }
        // These resets run after both success and failure, because runCatching has absorbed any
        // error.
        isSolving = false
        isOptimizationInProgress = false
        isStoppingSolver = false
        stopSolvingRequested = false
        solverProgress = null
    }

    fun stopSolving() {
        // Ignores repeated stop requests and calls made when nothing is running.
        if (!isSolving || isStoppingSolver) return
        stopSolvingRequested = true
        isStoppingSolver = true
        statusMessage = "Đang dừng an toàn và giữ phương án tốt nhất..."
    }

    fun dismissSolveCompletion() {
        solveCompletion = null
    }

    /**
     * An unknown id returns false. A placement counts as fixed when a fixed entry matches its
     * assignment, day, session and period.
     */
    fun isPlacementFixed(placementId: String): Boolean {
        val placement = project.placements.find { it.id == placementId } ?: return false
        return project.fixedPlacements.any {
            it.assignmentId == placement.assignmentId &&
            it.dayOfWeek == placement.dayOfWeek &&
            it.session == placement.session &&
            it.period == placement.period
        }
    }

}
