package com.evvilor.tuantkb

import androidx.compose.runtime.snapshots.Snapshot
import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.solver.BasicTimetableSolver
import com.evvilor.tuantkb.solver.SolverProgress
import com.evvilor.tuantkb.validation.CampusValidator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppController(
    private val store: ProjectStore,
) {
    private val solver = BasicTimetableSolver()
    private val scheduleUndo = ArrayDeque<SchoolProject>()
    private val scheduleRedo = ArrayDeque<SchoolProject>()

    /**
     * Volatile because shouldCancel reads this flag on the solver's thread while a stop request
     * sets it from another thread.
     */
    @Volatile
    private var stopSolvingRequested = false

    /**
     * Validates the campus data, backs up the project, runs the solver in the background,
     * stores the result and reports progress and the final status.
     */
    suspend fun solveTimetable(
        seedFromCurrent: Boolean = false,
        timeLimitMinutesOverride: Int? = null,
    ) {
        if (isSolving) return
        val campusErrors = CampusValidator.validate(project)
            .filter { it.severity == IssueSeverity.ERROR }
        // Only ERROR issues block solving, and warnings pass through.
        if (campusErrors.isNotEmpty()) {
            statusMessage = campusErrors.joinToString("\n") { "• ${it.message}" }
            return
        }

        // A fresh solve resets the relief and tail state, while a seeded run keeps it.
        if (!seedFromCurrent) {
            appliedBottleneckReliefIds = emptySet()
            automaticTailCompleted = false
        }

        val sourceProject = project
        // The history is cleared before the solve, so no undo or redo step reaches back across it.
        scheduleUndo.clear()
        scheduleRedo.clear()
        val maxAttempts = 1_000_000
        // An override or the setting is clamped to 1..10 minutes, e.g. 15 becomes 10, which is
        // 600_000 ms.
        val timeLimitMinutes = (timeLimitMinutesOverride ?: solveTimeLimitMinutes).coerceIn(1, 10)
        val timeLimitMillis = timeLimitMinutes * 60_000L
        val totalPeriods = sourceProject.assignments.sumOf { it.periodsPerWeek }
        isSolving = true
        optimizationInProgress = false
        isStoppingSolver = false
        stopSolvingRequested = false
        solveCompletion = null
        solverProgress = SolverProgress(0, maxAttempts, 0, totalPeriods, 0L, timeLimitMillis)
        statusMessage = "Đang chuẩn bị dữ liệu và tạo backup an toàn..."

        val solveStartedAtNanos = System.nanoTime()
        var lastPublishedAtNanos = 0L
        var lastPublishedPlaced = -1

        runCatching {
            withContext(Dispatchers.IO) {
                // If the backup fails, the solver never runs and the project is unchanged.
                store.createAutomaticBackup(sourceProject, "before-solve")
            }

            val solverProject = sourceProject
            statusMessage = "Bộ xếp đang thử các phương án..."
            val seedPlacements = if (seedFromCurrent) sourceProject.placements else emptyList()
            val result = withContext(Dispatchers.Default) {
                solver.solve(
                    project = solverProject,
                    attempts = maxAttempts,
                    timeLimitMillis = timeLimitMillis,
                    onProgress = { progress ->
                        // Throttle UI updates: publish when complete, after 120 ms, or after 8 more periods.
                        val nowNanos = System.nanoTime()
                        val shouldPublish = progress.placedPeriods == progress.totalPeriods ||
                            nowNanos - lastPublishedAtNanos >= 120_000_000L ||
                            progress.placedPeriods - lastPublishedPlaced >= 8
                        if (shouldPublish) {
                            lastPublishedAtNanos = nowNanos
                            lastPublishedPlaced = progress.placedPeriods
                            // The progress callback runs on Dispatchers.Default, so the state
                            // write goes through a mutable snapshot and is applied from that
                            // thread.
                            Snapshot.withMutableSnapshot {
                                solverProgress = progress
                            }
                        }
                    },
                    shouldCancel = { stopSolvingRequested },
                    seedPlacements = seedPlacements,
                )
            }

            val finalResult = result

            val integrityIssues = solver.validatePlacementIntegrity(
                project = solverProject,
                placements = finalResult.placements,
            )
            // A failed check throws inside runCatching, so the placements are not stored and
            // onFailure shows the issues as the status.
            check(integrityIssues.isEmpty()) {
                "Kết quả solver bị từ chối vì vi phạm toàn vẹn placement:\n" +
                    integrityIssues.joinToString("\n") { "• ${it.message}" }
            }
            unplacedLessons = finalResult.unplaced
            updateProject(
                solverProject.copy(placements = finalResult.placements),
                preservePlacements = true,
            )
            // Reads project again after updateProject, so the saved snapshot is what was stored
            // rather than the copy passed in.
            val placedProject = project
            withContext(Dispatchers.IO) {
                store.saveTimetableSnapshot(placedProject)
            }
            refreshTimetableHistory()
            solveCompletion = SolveCompletionInfo(
                placedPeriods = finalResult.placements.size,
                totalPeriods = totalPeriods,
                attempts = finalResult.attempts,
                cancelled = finalResult.cancelled,
                timedOut = finalResult.timedOut,
                timeLimitMinutes = timeLimitMinutes,
                diagnostics = finalResult.diagnostics,
                solveDurationMillis = ((System.nanoTime() - solveStartedAtNanos) / 1_000_000L)
                    .coerceAtLeast(0L),
            )
            val placedLessons = finalResult.placements.size
            val remainingPeriods = finalResult.unplaced.sumOf { it.remainingPeriods }
            statusMessage = when {
                finalResult.cancelled -> "Đã dừng và giữ phương án tốt nhất: " +
                    "$placedLessons/$totalPeriods tiết."
                finalResult.unplaced.isEmpty() -> "Đã đạt 100%: $placedLessons/$totalPeriods " +
                    "tiết sau ${finalResult.attempts} lượt thử."
                finalResult.timedOut -> "Hết $timeLimitMinutes phút; giữ phương án tốt nhất " +
                    "$placedLessons/$totalPeriods tiết."
                else -> "Đã xếp $placedLessons tiết; còn $remainingPeriods tiết chưa xếp."
            }
        }.onFailure {
            statusMessage = "Không thể xếp TKB: ${it.message}"
        }
        // These resets run after both success and failure, because runCatching keeps the exception
        // from skipping them.
        isSolving = false
        isStoppingSolver = false
        stopSolvingRequested = false
        solverProgress = null
    }

}
