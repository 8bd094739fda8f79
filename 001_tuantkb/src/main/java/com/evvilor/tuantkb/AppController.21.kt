package com.evvilor.tuantkb

import com.evvilor.tuantkb.data.ProjectStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppController(
    private val store: ProjectStore
) {
    // Applies the auto-applicable relief options one after another, then restarts the solver.
    // Returns false when nothing was applied.
    suspend fun applyBottleneckReliefsAndContinue(options: List<BottleneckReliefOption>): Boolean {
        val selected = options
            .filter { it.canAutoApply }
            .distinctBy { it.id }
            .sortedWith(compareBy<BottleneckReliefOption> { it.causeKey == "smart_repair" }.thenBy { it.title })
        if (selected.isEmpty() || isSolving || isApplyingBottleneckRelief || isAutoFinishingTail) {
            return false
        }
        isApplyingBottleneckRelief = true
        bottleneckReliefProgressMessage = "Đang chuẩn bị áp dụng ${selected.size} phương án..."
        val previousCompletion = solveCompletion
        solveCompletion = null
        val before = project
        return try {
            // Keep a backup of the untouched project before any relief is applied.
            withContext(Dispatchers.IO) {
                store.createAutomaticBackup(before, "before-bottleneck-relief")
            }
            var updated = before
            var changedConstraint = false
            val constraintOptions = selected.filterNot { it.causeKey == "smart_repair" }
            // The counter divides by selected.size, so with one smart repair among three options
            // it shows 1/3 and 2/3.
            constraintOptions.forEachIndexed { index, option ->
                bottleneckReliefProgressMessage =
                    "Đang áp dụng phương án ${index + 1}/${selected.size}: ${option.title}"
                val (next, changed) = applyConstraintReliefOption(updated, option)
                updated = next
                changedConstraint = changedConstraint || changed
            }
            if (selected.any { it.causeKey == "smart_repair" }) {
                bottleneckReliefProgressMessage = "Đang thử hoán đổi nhanh các tiết đang chiếm chỗ..."
                updated = withContext(Dispatchers.Default) {
                    smartRepairCurrentSchedule(updated)
                }
            }
            // Ids are recorded even when no option changed the project.
            appliedBottleneckReliefIds = appliedBottleneckReliefIds + selected.map { it.id }
            if (updated != before) {
                // One changed constraint makes the whole batch a constraint change, even if smart
                // repair also moved lessons.
                if (changedConstraint) {
                    rememberConstraintChange()
                } else {
                    rememberScheduleEdit()
                }
                updateProject(updated, preservePlacements = true)
            }
            statusMessage =
                "Đã nhận ${selected.size} phương án. Đang xếp tiếp từ phương án tốt nhất hiện tại..."
            bottleneckReliefProgressMessage = "Đã xử lý gợi ý; đang khởi động bộ xếp..."
            // Cleared before solveTimetable(true) runs, not just in finally, so the flag is
            // already false during the restart.
            isApplyingBottleneckRelief = false
            solveTimetable(true)
            true
        } catch (error: Throwable) {
            statusMessage =
                "Không thể áp dụng phương án tháo nút thắt: ${error.message ?: "lỗi không xác định"}"
            // Restored only on failure; on success the restarted solver runs with solveCompletion
            // still null.
            solveCompletion = previousCompletion
            false
        } finally {
            isApplyingBottleneckRelief = false
            bottleneckReliefProgressMessage = ""
        }
    }
}
