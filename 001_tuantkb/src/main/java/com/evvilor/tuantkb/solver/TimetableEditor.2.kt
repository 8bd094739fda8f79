package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject

class TimetableEditor {
    fun applyBulkInsert(
        project: SchoolProject,
        assignmentIds: List<String>,
        target: TimetableSlot,
    ): BulkInsertResult {
        // Each insert builds on the project left by the previous ones, so later assignments are
        // checked against earlier placements.
        var current = project
        val inserted = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        var totalRelocations = 0
        assignmentIds.distinct().forEach { assignmentId ->
            val assignment = current.assignments.firstOrNull { it.id == assignmentId }
            if (assignment == null) {
                skipped.add("Không tìm thấy PCGD đã chọn ($assignmentId).")
                return@forEach
            }
            val classCode = current.classes.firstOrNull { it.id == assignment.classId }?.code ?: "lớp"
            val subjectCode = current.subjects.firstOrNull { it.id == assignment.subjectId }?.code ?: "môn"
            val assignedCount = current.placements.count { it.assignmentId == assignmentId }
            if (assignedCount >= assignment.periodsPerWeek) {
                skipped.add("$subjectCode · lớp $classCode: đã đủ ${assignment.periodsPerWeek} tiết/tuần.")
                return@forEach
            }
            val preview = previewInsert(current, assignmentId, target)
            if (!preview.canApply) {
                val reason = preview.errors.firstOrNull()
                    ?: "không còn vị trí hợp lệ tại ${slotLabel(target)}."
                skipped.add("$subjectCode · lớp $classCode: $reason")
                return@forEach
            }
            // Any exception from applying the insert skips only this assignment and keeps the
            // project as it was.
            val updated = runCatching { applyInsert(current, preview) }.getOrNull()
            if (updated == null) {
                skipped.add("$subjectCode · lớp $classCode: không thể áp dụng phương án chèn.")
                return@forEach
            }
            current = updated
            inserted.add(assignmentId)
            totalRelocations += preview.relocationMoves.size
        }
        return BulkInsertResult(current, inserted, skipped, totalRelocations)
    }

    fun previewInsert(project: SchoolProject, assignmentId: String, target: TimetableSlot): ManualInsertPreview {
        val direct = previewInsertDirect(project, assignmentId, target)
        if (direct.canApply) return direct
        val selectedBlockers = conflictingPlacementIdsAtTarget(project, assignmentId, target)
        val linkedAssignments = linkedAssignments(project, assignmentId)
        val targetErrors = validateTarget(project, target)
        // Relocation cannot fix these cases: the target fails validation, a linked assignment
        // already has its full weekly periods, or a linked assignment already sits at the target.
        // So the direct preview and its errors are returned unchanged.
        val hasDeterministicBlocker = targetErrors.isNotEmpty() ||
            linkedAssignments.any { linked -> project.placements.count { it.assignmentId == linked.id } >= linked.periodsPerWeek } ||
            project.placements.any { placement ->
                placement.toSlot() == target && linkedAssignments.any { it.id == placement.assignmentId }
            }
        if (hasDeterministicBlocker) return direct
        // Place every linked assignment at the target virtually, then search for moves that clear the slot.
        val virtualPlacements = linkedAssignments.map { assignment ->
            LessonPlacement(assignmentId = assignment.id, dayOfWeek = target.dayOfWeek, session = target.session, period = target.period)
        }
        val virtualProject = project.copy(placements = project.placements + virtualPlacements)
        // One deadline covers both the atomic attempt and the fallback relocation, so the whole
        // search stops within about 1,000 ms (1,000 × 1,000,000 = 10⁹ ns).
        val globalDeadline = System.nanoTime() + MAX_ALTERNATIVE_SEARCH_MILLIS * 1_000_000L
        val virtualIds = virtualPlacements.mapTo(HashSet()) { it.id }
        val atomicAttempt = tryAtomicRelocation(virtualProject, virtualIds, target, globalDeadline, virtualIds)
        val atomicMoves = atomicAttempt.preview?.moves
        if (!atomicMoves.isNullOrEmpty()) {
            // Moves are applied to the real placements, without the virtual ones. The direct
            // preview then re-checks the insert, so a move set is used only if the insert really
            // passes.
            val movedProject = project.copy(placements = applyMoves(project.placements, atomicMoves))
            val movedPreview = previewInsertDirect(movedProject, assignmentId, target)
            if (movedPreview.canApply) {
                return movedPreview.copy(
                    relocationMoves = atomicMoves,
                    relocationLabels = atomicMoves.map { "${slotLabel(it.from)} → ${slotLabel(it.to)}" },
                    notes = listOf("Phương án điều chỉnh ${atomicMoves.size} tiết, giữ nguyên các ràng buộc."),
                )
            }
        }
        // The fallback search runs only when the selected assignment has conflicting placements at
        // the target.
        if (selectedBlockers.isNotEmpty()) {
            val relocated = tryRelocateForInsert(project, assignmentId, target, globalDeadline)
            if (relocated != null) return relocated
        }
        return direct.copy(errors = direct.errors + alternativeSummary(atomicAttempt))
    }

    private companion object {
        const val MAX_ALTERNATIVE_MOVE_DEPTH = 12
        const val MAX_ALTERNATIVE_SEARCH_STATES = 1_024
        const val MAX_ALTERNATIVE_SEARCH_MILLIS = 1_000L
    }
}
