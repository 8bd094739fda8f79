package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.campusPlacementErrors

class TimetableEditor {
    private data class ConstraintPreservingEjectionPlan(
        val ids: Set<String> = emptySet(),
        val messages: List<String> = emptyList(),
    )

    private data class CampusRepairPlan(
        val placements: List<LessonPlacement>,
        val moves: List<PlacementMove>,
    )

    /** Kết quả một lần thử chuỗi đổi thay thế; ghi nhận cả khi đã hết ngân sách tìm kiếm. */
    data class AlternativeChainAttempt(
        val preview: ManualMovePreview?,
        val exploredStates: Int,
        val budgetExhausted: Boolean,
        val reasons: List<String> = emptyList(),
        val diagnostics: String = "",
    )

    /** Hạn chót (mặc định 1 giây) và các trạng thái đã duyệt của một lần tìm kiếm. */
    private class AlternativeSearchContext(
        val deadlineNanos: Long = System.nanoTime() + 1_000_000_000L,
        var exploredStates: Int = 0,
        val visited: MutableSet<String> = HashSet(),
    )

    /**
     * These sort keys read the origin slot, not the destination.
     */
    private fun sortDay(move: PlacementMove): Int = move.from.dayOfWeek
    private fun sortSession(move: PlacementMove): Comparable<*> = move.from.session
    private fun sortPeriod(move: PlacementMove): Int = move.from.period
    private fun sortPlacementId(move: PlacementMove): String = move.placementId

    private fun entryLabel(entry: Map.Entry<String, Int>): String = "${entry.key}: ${entry.value}"

    /**
     * A different id in the same slot counts as a conflict, so a placement never conflicts with
     * itself.
     */
    private fun conflictsWith(moved: LessonPlacement, other: LessonPlacement): Boolean =
        other.id != moved.id && toSlot(other) == toSlot(moved)

    private fun isNotBlockerOrTarget(
        blocker: LessonPlacement,
        target: TimetableSlot,
        slot: TimetableSlot
    ): Boolean = slot != toSlot(blocker) && slot != target

    private fun placementStateLabel(placement: LessonPlacement): String =
        "${placement.id}:${placement.dayOfWeek}:${placement.session}:${placement.period}"

    private fun validateAdvancedConstraints_classCode(project: SchoolProject, id: String): String =
        project.classes.firstOrNull { it.id == id }?.code ?: "?"

    private fun validateAdvancedConstraints_subjectCode(project: SchoolProject, id: String): String =
        project.subjects.firstOrNull { it.id == id }?.code ?: "?"

    private fun slotLabelOf(placement: LessonPlacement): String = slotLabel(toSlot(placement))

    /**
     * Picks one relocation for placementId that passes canMovePlacementTo and leaves no campus
     * errors. Returns the move, the whole changed list and the slot's repair score. Returns null
     * when the placement or its assignment is missing, when its current slot is fixed, or when no
     * slot qualifies.
     */
    private fun findRepairMove(
        current: List<LessonPlacement>,
        assignmentMap: Map<String, TeachingAssignment>,
        project: SchoolProject,
        placementId: String,
    ): Triple<PlacementMove, List<LessonPlacement>, Int>? {
        val placement = current.firstOrNull { it.id == placementId } ?: return null
        val assignment = assignmentMap[placement.assignmentId] ?: return null
        // Checked against the current slot, so a placement pinned where it stands is never moved.
        if (isFixed(project, assignment.id, toSlot(placement))) return null

        // The lowest repairSlotScore wins. Ties go to the earlier day, then the session ordinal,
        // then the period.
        return allSlots(project).asSequence()
            .filter { slot -> slot != toSlot(placement) }
            .filter { slot -> canMovePlacementTo(project, current, placement, assignment, slot) }
            .mapNotNull { slot ->
                val changed = current.map {
                    if (it.id == placement.id) {
                        it.copy(
                            dayOfWeek = slot.dayOfWeek,
                            session = slot.session,
                            period = slot.period,
                        )
                    } else {
                        it
                    }
                }
                // The campus check runs on the full changed list. A slot that passes
                // canMovePlacementTo is still dropped if the move leaves a campus error anywhere
                // in the timetable.
                if (campusPlacementErrors(project, changed).isEmpty()) {
                    Triple(
                        PlacementMove(placement.id, placement.assignmentId, toSlot(placement), slot),
                        changed,
                        repairSlotScore(project, slot)
                    )
                } else {
                    null
                }
            }
            .minWithOrNull(
                compareBy<Triple<PlacementMove, List<LessonPlacement>, Int>> { it.third }
                    .thenBy { it.first.to.dayOfWeek }
                    .thenBy { it.first.to.session.ordinal }
                    .thenBy { it.first.to.period }
            )
    }

    private companion object
}
