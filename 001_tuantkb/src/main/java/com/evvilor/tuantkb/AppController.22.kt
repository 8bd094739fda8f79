package com.evvilor.tuantkb

import com.evvilor.tuantkb.data.ProjectStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class AppController(private val store: ProjectStore) {
// ---------------- Automatic tail completion ----------------
    // Applies automatic relief options and re-solves in rounds until every period is
    // placed, the round limit is reached, or the placed count stops improving.
    suspend fun autoFinishTimetable(maxRounds: Int = 30) {
        // Polls every 80 ms until any running solve or relief finishes, so the completion read
        // next belongs to a finished run.
        while (isSolving || isApplyingBottleneckRelief) delay(80)
        // Prevents a second concurrent tail run from starting.
        if (isAutoFinishingTail) return
        var current = solveCompletion ?: return
        if (current.optimization || current.unplacedPeriods == 0) return

        isAutoFinishingTail = true
        automaticTailCompleted = false
        solveCompletion = null
        statusMessage = "Đang tự động xử lý phần tiết còn thiếu..."
        var bestPlaced = current.placedPeriods
        var stagnant = 0
        try {
            withContext(Dispatchers.IO) {
                // A backup is taken before the first change so the pre-run project can be
                // restored.
                store.createAutomaticBackup(project, "before-auto-finish")
            }
            for (round in 0 until maxRounds) {
                if (current.unplacedPeriods == 0 || current.cancelled) break

                val option = bottleneckReliefOptions(current)
                    .filter { it.canAutoApply && (project.schedule.hasAfternoonSession || it.causeKey == "smart_repair") }
                    .minWithOrNull(compareBy<BottleneckReliefOption> { it.priority }.thenBy { it.title })
                var changedProject = project
                var changedConstraint = false

                if (option != null) {
                    bottleneckReliefProgressMessage = "Tự động xử lý phần còn lại · bước ${round + 1}/$maxRounds: ${option.title}"
                    if (option.causeKey == "smart_repair") {
                        changedProject = withContext(Dispatchers.Default) { smartRepairCurrentSchedule(project) }
                    } else {
                        val result = applyConstraintReliefOption(project, option)
                        changedProject = result.first
                        changedConstraint = result.second
                    }
                    appliedBottleneckReliefIds = appliedBottleneckReliefIds + option.id
                } else {
                    bottleneckReliefProgressMessage = "Tự động xếp tiếp từ phương án tốt nhất hiện tại · bước ${round + 1}/$maxRounds"
                }

                // History and the project are only touched when the option actually changed
                // something.
                if (changedProject != project) {
                    if (changedConstraint) rememberConstraintChange() else rememberScheduleEdit()
                    updateProject(changedProject, preservePlacements = true)
                }
                solveCompletion = null
                // Each round continues from the current placements with a one-minute limit.
                solveTimetable(seedFromCurrent = true, timeLimitMinutesOverride = 1)
                val next = solveCompletion ?: break
                if (next.placedPeriods > bestPlaced) {
                    bestPlaced = next.placedPeriods
                    stagnant = 0
                } else {
                    stagnant++
                }
                current = next
                // Ends after 10 consecutive rounds with no gain over the best placed count, even
                // if rounds remain.
                if (stagnant >= 10) break
            }
            if (current.unplacedPeriods == 0) {
                statusMessage = "Đã tự động xử lý phần cuối và đạt 100%: ${current.placedPeriods}/${current.totalPeriods} tiết."
            } else {
                statusMessage = "Đã tự động thử phần cuối; hiện còn ${current.unplacedPeriods} tiết. Giữ phương án tốt nhất để anh kiểm tra nguyên nhân."
            }
        } catch (error: Throwable) {
            statusMessage = "Tự động xử lý phần cuối bị gián đoạn: ${error.message ?: "lỗi không xác định"}. Đã giữ phương án tốt nhất."
        } finally {
            isAutoFinishingTail = false
            // Set even after an error or early stop, marking that the automatic attempt has ended.
            automaticTailCompleted = true
            bottleneckReliefProgressMessage = ""
        }
    }

    suspend fun continueSolvingAutomatically() {
        while (isSolving || isApplyingBottleneckRelief) delay(80)
        if (solveCompletion == null) {
            // Example: assignments of 3, 4 and 5 periods give 12; with 7 placements the timetable
            // counts as partial.
            val total = project.assignments.sumOf { it.periodsPerWeek }
            val placed = project.placements.size
            if (placed <= 0 || placed >= total) {
                statusMessage = "Không có phần TKB dở để xếp tiếp."
                return
            }
            solveCompletion = SolveCompletionInfo(
                placed,
                total,
                0,
                false,
                true,
                solveTimeLimitMinutes,
                emptyList()
            )
        }
        autoFinishTimetable()
    }
}
