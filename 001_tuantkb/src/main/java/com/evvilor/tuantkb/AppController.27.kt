package com.evvilor.tuantkb

import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.campusPlacementErrors
import com.evvilor.tuantkb.solver.ManualInsertPreview
import com.evvilor.tuantkb.solver.ManualMovePreview
import com.evvilor.tuantkb.solver.TimetableEditor
import com.evvilor.tuantkb.solver.TimetableSlot
import com.evvilor.tuantkb.solver.slotLabel

class AppController(
    private val store: ProjectStore,
    private val timetableEditor: TimetableEditor,
) {

    /**
     * Places one lesson of the subject for each chosen class at target. Returns false and sets
     * statusMessage on any failure.
     */
    fun bulkInsertSubjectAtSlot(subjectId: String, classIds: List<String>, target: TimetableSlot): Boolean {
        // Every exception thrown below ends here, so callers only see the Boolean and
        // statusMessage.
        return runCatching {
            // Assignments of this subject in the chosen classes that still have lessons left to place
            val selectedAssignments = project.assignments.filter { assignment ->
                assignment.subjectId == subjectId &&
                    assignment.classId in classIds &&
                    project.placements.count { it.assignmentId == assignment.id } < assignment.periodsPerWeek
            }
            // A class with periodsPerWeek 3 and 3 placements is already full and is left out, so
            // an empty list means nothing is left to add.
            if (selectedAssignments.isEmpty()) {
                val code = project.subjects.firstOrNull { it.id == subjectId }?.code ?: "được chọn"
                throw IllegalArgumentException("Không còn PCGD $code nào chưa xếp.")
            }
            val assignmentIds = selectedAssignments.map { it.id }
            val result = timetableEditor.applyBulkInsert(project, assignmentIds, target)
            // Fails only when every class was skipped. A partial insert such as 2 of 3 still
            // succeeds, and the skipped reasons go into the message.
            if (result.insertedAssignmentIds.isEmpty()) {
                throw IllegalArgumentException(result.skippedMessages.firstOrNull() ?: "Không chèn được tiết nào vào vị trí đã chọn.")
            }
            rememberScheduleEdit()
            // The backup receives project before updateProject replaces it, so it holds the
            // schedule as it was before the insert.
            store.createAutomaticBackup(project, "before-bulk-insert")
            // Checks all resulting placements, not only the inserted ones, because relocated
            // lessons can break campus or travel rules too.
            result.project.campusPlacementErrors(result.project.placements).takeIf { it.isNotEmpty() }?.let {
                throw IllegalArgumentException("Phương án hàng loạt vi phạm quy tắc cơ sở hoặc thời gian di chuyển.")
            }
            updateProject(result.project, preservePlacements = true)
            statusMessage = buildString {
                append("Đã thêm ")
                append(project.subjects.firstOrNull { it.id == subjectId }?.code ?: "môn đã chọn")
                append(" cho ${result.insertedAssignmentIds.size}/${assignmentIds.size} lớp tại ${slotLabel(target)}.")
                if (result.relocationCount > 0) append(" Đã điều chỉnh ${result.relocationCount} tiết liên quan.")
                if (result.skippedMessages.isNotEmpty()) {
                    append(" Bỏ qua ${result.skippedMessages.size} lớp: ")
                    // Lists at most three skip reasons and adds an ellipsis when there are more.
                    append(result.skippedMessages.take(3).joinToString("; "))
                    if (result.skippedMessages.size > 3) append("; …")
                }
            }
        }.onFailure {
            statusMessage = "Không thể thêm hàng loạt: ${it.message}"
        }.isSuccess
    }

    fun applyManualMove(preview: ManualMovePreview): Boolean {
        return runCatching {
            if (!preview.canApply) {
                throw IllegalArgumentException(preview.errors.firstOrNull() ?: "Phương án đổi tiết chưa hợp lệ.")
            }
            val updated = timetableEditor.apply(project, preview)
            // Validation runs before the backup and rememberScheduleEdit, so a rejected move
            // records nothing.
            updated.campusPlacementErrors(updated.placements).takeIf { it.isNotEmpty() }?.let {
                throw IllegalArgumentException("Thao tác vi phạm cơ sở hoặc thời gian di chuyển.")
            }
            store.createAutomaticBackup(project, "before-manual-move")
            rememberScheduleEdit()
            updateProject(updated, preservePlacements = true)
            // Counts constraint messages, not individual changes.
            val constraintSuffix = if (preview.constraintChanges.isEmpty()) "" else " và cập nhật ${preview.constraintChanges.messages.size} điều kiện"
            val ejectedSuffix = if (preview.ejectedPlacementIds.isEmpty()) "" else " và tạm đưa ${preview.ejectedPlacementIds.size} tiết về Chưa xếp để giữ ràng buộc"
            // A chain takes precedence over a swap when both flags are set.
            statusMessage = if (preview.isChain) {
                "Đã dịch chuyển dây chuyền ${preview.moves.size} tiết$constraintSuffix$ejectedSuffix. Bấm Xếp lại để hoàn thiện."
            } else if (preview.isSwap) {
                "Đã đổi chỗ hai tiết$constraintSuffix$ejectedSuffix. Bấm Xếp lại để hoàn thiện."
            } else {
                "Đã chuyển tiết sang vị trí mới$constraintSuffix$ejectedSuffix. Bấm Xếp lại để hoàn thiện."
            }
        }.onFailure {
            statusMessage = "Không thể đổi tiết: ${it.message}"
        }.isSuccess
    }

    fun applyUnplacedPlacement(preview: ManualInsertPreview): Boolean {
        return runCatching {
            if (!preview.canApply) throw IllegalArgumentException(preview.errors.firstOrNull() ?: "Vị trí mới chưa hợp lệ.")
            val updated = timetableEditor.applyInsert(project, preview)
            updated.campusPlacementErrors(updated.placements).takeIf { it.isNotEmpty() }?.let {
                throw IllegalArgumentException("Thao tác vi phạm cơ sở hoặc thời gian di chuyển.")
            }
            store.createAutomaticBackup(project, "before-place-unplaced-lesson")
            rememberScheduleEdit()
            updateProject(updated, preservePlacements = true)
            val constraintSuffix = if (preview.constraintChanges.isEmpty()) "" else " và cập nhật ${preview.constraintChanges.messages.size} điều kiện"
            val relocationSuffix = if (preview.relocationMoves.isEmpty()) "" else " sau khi điều chỉnh ${preview.relocationMoves.size} tiết liên quan"
            statusMessage = "Đã đưa tiết chưa xếp vào ${slotLabel(preview.target)}$relocationSuffix$constraintSuffix."
        }.onFailure {
            statusMessage = "Không thể chèn tiết chưa xếp: ${it.message}"
        }.isSuccess
    }

}
