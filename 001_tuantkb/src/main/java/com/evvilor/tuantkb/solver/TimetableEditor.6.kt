package com.evvilor.tuantkb.solver

import androidx.compose.runtime.internal.StabilityInferred
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.timetableName

@StabilityInferred(parameters = 1)
class TimetableEditor {

    private companion object

    /**
     * Previews moving one lesson and its linked group to target, pulling in any lessons that must
     * swap back; returns moves plus errors and never changes the project.
     */
    private fun previewMoveInternal(
        project: SchoolProject,
        sourcePlacementId: String,
        target: TimetableSlot,
        alternativeDepth: Int,
        searchContext: AlternativeSearchContext? = null,
        allowAlternativeSearch: Boolean = true
    ): ManualMovePreview {
        val source = project.placements.firstOrNull { it.id == sourcePlacementId }
            ?: return ManualMovePreview(emptyList(), listOf("Không tìm thấy tiết cần di chuyển."))
        val sourceSlot = source.toSlot()
        if (!project.schedule.allowsSlot(source.dayOfWeek, source.session, source.period)) {
            return ManualMovePreview(emptyList(), listOf("Tiết nguồn nằm ngoài cấu hình tuần học. Hãy xử lý cấu hình trước khi đổi tiết."))
        }
        if (isFixed(project, source.assignmentId, sourceSlot)) {
            return ManualMovePreview(emptyList(), listOf("Tiết này đang được cố định. Hãy bỏ cố định trước khi di chuyển."))
        }
        // Dropping onto its own slot is a no-op: no moves and no errors.
        if (sourceSlot == target) return ManualMovePreview(emptyList(), emptyList())

        val targetValidation = validateTarget(project, target)
        if (targetValidation.isNotEmpty()) {
            // The move is still returned so the caller can show what was attempted alongside why
            // the target is rejected.
            return ManualMovePreview(listOf(PlacementMove(source.id, source.assignmentId, sourceSlot, target)), targetValidation)
        }

        val assignments = project.assignments.associateBy { it.id }
        // Collect once; every group-growing iteration filters this same in-memory list.
        val occupants = project.placements.filter { it.toSlot() == sourceSlot || it.toSlot() == target }
        // Every linked assignment must have exactly one occurrence at the source slot; otherwise
        // moving the group would split it.
        val selected = linkedOccurrencePlacementIds(project, source.assignmentId, sourceSlot).toMutableSet()
        if (selected.size != linkedAssignments(project, source.assignmentId).size) {
            return ManualMovePreview(emptyList(), listOf("Nhóm ghép tại vị trí nguồn không đồng bộ; hãy kiểm tra dữ liệu nhóm."))
        }
        val fixedGroup = project.placements.any { it.id in selected && isFixed(project, it.assignmentId, it.toSlot()) }
        if (fixedGroup) {
            return ManualMovePreview(emptyList(), listOf("Nhóm tiết được chọn có tiết đang khóa."))
        }

        // Grow the selection until no moved lesson conflicts with an unselected lesson in its new slot.
        do {
            var changed = false
            // Only lessons at the source or target slot take part, so the plan is always a
            // two-cell swap.
            val groupMoves = buildMoves(occupants, selected, sourceSlot, target)
            val proposed = applyMoves(project.placements, groupMoves)
            // Lessons moving together are not checked against each other; they already share a
            // slot.
            val affectedIds = groupMoves.mapTo(HashSet()) { it.placementId }
            groupMoves.forEach { move ->
                val movedPlacement = proposed.firstOrNull { it.id == move.placementId } ?: return@forEach
                val movedAssignment = assignments[movedPlacement.assignmentId] ?: return@forEach
                proposed.asSequence()
                    .filter { it.id !in affectedIds && it.toSlot() == movedPlacement.toSlot() }
                    .forEach { other ->
                        val otherAssignment = assignments[other.assignmentId] ?: return@forEach
                        if (hasPlacementConflict(project, movedAssignment, otherAssignment)) {
                            // Conflicting lessons are added with their whole linked group, so
                            // groups always move as a unit.
                            if (selected.addAll(linkedOccurrencePlacementIds(project, other.assignmentId, other.toSlot()))) {
                                changed = true
                            }
                        }
                    }
            }
        } while (changed)

        val moves = buildMoves(occupants, selected, sourceSlot, target)
        // A fixed lesson can appear here only as a target occupant pulled back to the source slot.
        val lockedCollision = moves.firstOrNull { isFixed(project, it.assignmentId, it.from) }
        if (lockedCollision != null) {
            val fixedAssignment = assignments[lockedCollision.assignmentId]
            val subject = fixedAssignment?.let { a -> project.subjects.firstOrNull { it.id == a.subjectId }?.code }.orEmpty()
            val schoolClass = fixedAssignment?.let { a -> project.classes.firstOrNull { it.id == a.classId }?.code }.orEmpty()
            val teachers = (fixedAssignment?.teacherIds ?: emptyList())
                .mapNotNull { id -> project.teachers.firstOrNull { it.id == id }?.timetableName }
                .joinToString(", ")
            val fixedLabel = listOf(
                subject,
                teachers,
                schoolClass.takeIf { it.isNotBlank() }?.let { c -> "lớp $c" }
            ).filterNotNull().filter { it.isNotBlank() }.joinToString(" · ")
            // Finds the moved lesson that lands on the locked lesson's slot and shares a resource
            // with it, to name the cause.
            val blocker = moves.firstOrNull { other ->
                other.placementId != lockedCollision.placementId && other.to == lockedCollision.from &&
                    fixedAssignment != null &&
                    assignments[other.assignmentId]?.let { movedAssignment -> hasPlacementConflict(project, movedAssignment, fixedAssignment) } == true
            }?.let { move ->
                val movedAssignment = assignments[move.assignmentId]
                if (fixedAssignment != null && movedAssignment != null) resourceConflictDescription(project, movedAssignment, fixedAssignment) else ""
            }.orEmpty()
            var searchDetail = ""
            // Alternative search only runs while alternativeDepth is below 12.
            if (allowAlternativeSearch && alternativeDepth < 12) {
                val attempt = tryAtomicRelocation(
                    project,
                    linkedOccurrencePlacementIds(project, source.assignmentId, sourceSlot),
                    target
                )
                // A successful relocation replaces the swap entirely.
                attempt.preview?.let { return it }
                searchDetail = " ${alternativeSummary(attempt)}"
            }
            return ManualMovePreview(
                moves,
                listOf(
                    "Phương án đổi hai ô va vào tiết đang khóa" +
                        fixedLabel.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty() +
                        " tại ${slotLabel(lockedCollision.from)}" +
                        blocker.takeIf { it.isNotBlank() }?.let { "; nguyên nhân xung đột: $it" }.orEmpty() +
                        ".${searchDetail} Phần mềm giữ nguyên tiết khóa và TKB hiện tại."
                )
            )
        }

        val proposed = applyMoves(project.placements, moves)
        if (allowAlternativeSearch) {
            // Only the source group, not the grown selection, is checked for direct clashes at the
            // target.
            val selectedIds = linkedOccurrencePlacementIds(project, source.assignmentId, sourceSlot)
            val directDetails = project.placements.filter { it.toSlot() == target && it.id !in selectedIds }
                .flatMap { occupant ->
                    val fixed = assignments[occupant.assignmentId] ?: return@flatMap emptyList<String>()
                    project.placements.filter { it.id in selectedIds }.mapNotNull { assignments[it.assignmentId] }
                        .filter { hasPlacementConflict(project, it, fixed) }
                        .map { resourceConflictDescription(project, it, fixed) }
                }.distinct()
            val directSummary = directDetails.takeIf { it.isNotEmpty() }
                ?.let { "Xung đột trực tiếp: ${it.joinToString("; ")}." }
                ?: "Không trùng tài nguyên trực tiếp tại đích."
            val completeValidation = validateRemainingConflicts(project, proposed, moves) +
                validateAdvancedConstraints(project, proposed, moves.mapTo(HashSet()) { it.assignmentId })
            // The swap is accepted only when both validations are empty and the result passes the
            // alternative-result check.
            if (completeValidation.isEmpty() && isValidAlternativeResult(project, project.copy(placements = proposed), moves)) {
                return ManualMovePreview(moves, emptyList())
            }
            // With an afternoon session, errors that are only block violations skip the relocation search.
            val blockOnly = project.schedule.hasAfternoonSession && completeValidation.isNotEmpty() &&
                completeValidation.all { "block ×" in it }
            val alternativeAttempt = if (blockOnly) {
                // A skipped search reports zero states explored and no exhausted budget.
                AlternativeChainAttempt(preview = null, exploredStates = 0, budgetExhausted = false)
            } else {
                tryAtomicRelocation(
                    project,
                    linkedOccurrencePlacementIds(project, source.assignmentId, sourceSlot),
                    target
                )
            }
            alternativeAttempt.preview?.let { return it }
            // Fall back to the plain swap without alternative search and report why it failed.
            if (!project.schedule.hasAfternoonSession && completeValidation.isNotEmpty()) {
                // Recursing with allowAlternativeSearch = false skips this whole branch, so
                // recursion stops after one level.
                val legacyPreview = previewMoveInternal(
                    project = project,
                    sourcePlacementId = sourcePlacementId,
                    target = target,
                    alternativeDepth = alternativeDepth,
                    searchContext = searchContext,
                    allowAlternativeSearch = false
                )
                if (!legacyPreview.canApply) {
                    return legacyPreview.copy(
                        errors = (
                            legacyPreview.errors +
                                (directSummary + " " +
                                    "Phương án đổi hai ô không hợp lệ: ${completeValidation.joinToString("; ")}. ") +
                                alternativeSummary(alternativeAttempt)
                            ).distinct()
                    )
                }
                return legacyPreview
            }
            // Same fallback as above but, with an afternoon session, the swap's error list is not
            // repeated.
            if (completeValidation.isNotEmpty()) {
                val legacyPreview = previewMoveInternal(
                    project = project,
                    sourcePlacementId = sourcePlacementId,
                    target = target,
                    alternativeDepth = alternativeDepth,
                    searchContext = searchContext,
                    allowAlternativeSearch = false
                )
                if (!legacyPreview.canApply) {
                    return legacyPreview.copy(
                        errors = (legacyPreview.errors + directSummary + alternativeSummary(alternativeAttempt)).distinct()
                    )
                }
                return legacyPreview
            }
        }
        // Campus repair may add extra moves; they are merged with the swap so each placement ends
        // with a single move.
        val campusRepair = repairCampusTravel(
            project,
            proposed,
            moves,
            linkedOccurrencePlacementIds(project, source.assignmentId, sourceSlot)
        )
        val finalMoves = if (campusRepair.moves.isEmpty()) moves else mergePlacementMoves(project.placements, moves + campusRepair.moves)
        val postMovePlacements = if (campusRepair.moves.isEmpty()) proposed else campusRepair.placements
        val ejectionPlan = buildConstraintPreservingEjections(
            project,
            postMovePlacements,
            finalMoves,
            linkedOccurrencePlacementIds(project, source.assignmentId, sourceSlot)
        )
        // Ejected lessons leave both the placement list and the move list, yet their assignments
        // still count as affected for validation.
        val retainedPlacements = postMovePlacements.filterNot { it.id in ejectionPlan.ids }
        val retainedMoves = finalMoves.filterNot { it.placementId in ejectionPlan.ids }
        val affected = (
            finalMoves.map(PlacementMove::assignmentId) +
                ejectionPlan.ids.mapNotNull { id -> project.placements.firstOrNull { it.id == id }?.assignmentId }
            ).toSet()
        val generatedChanges = buildConstraintChanges(project, retainedPlacements, retainedMoves)
        // Validation runs against the project with the generated constraint changes applied, not
        // the original.
        val validationProject = projectWithConstraintChanges(project, generatedChanges)
        val warnings = validateRemainingConflicts(validationProject, retainedPlacements, retainedMoves) +
            validateAdvancedConstraints(validationProject, retainedPlacements, affected)
        val hasInvalidSlot = retainedPlacements.any { placement ->
            !project.schedule.allowsSlot(placement.dayOfWeek, placement.session, placement.period)
        }
        val allErrors = buildList {
            addAll(warnings)
            if (hasInvalidSlot) add("Phương án có tiết nằm ngoài cấu hình tuần học.")
            // A failure here becomes an error message in the preview instead of propagating as an
            // exception.
            runCatching { requireCurrentMoves(project, finalMoves) }.exceptionOrNull()?.message?.let { add(it) }
        }
        return ManualMovePreview(
            finalMoves,
            allErrors,
            generatedChanges,
            ejectionPlan.ids,
            ejectionPlan.messages
        )
    }

    /**
     * Exhausting the budget is reported as inconclusive, not as proof that no plan exists; at most
     * three rejection reasons are listed.
     */
    private fun alternativeSummary(attempt: AlternativeChainAttempt): String = buildString {
        append("Đã xét ${attempt.exploredStates} trạng thái; ")
        append(
            if (attempt.budgetExhausted) "chạm giới hạn tìm kiếm, chưa kết luận bất khả thi."
            else "không tìm được phương án trong phạm vi đã xét."
        )
        if (attempt.reasons.isNotEmpty()) {
            append(" Ví dụ lý do bị loại: ${attempt.reasons.take(3).joinToString("; ")}.")
        }
        if (attempt.diagnostics.isNotEmpty()) {
            append(" ")
            append(attempt.diagnostics)
        }
    }

}
