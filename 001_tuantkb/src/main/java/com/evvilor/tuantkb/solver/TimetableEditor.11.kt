package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.campusPairAllowed
import com.evvilor.tuantkb.domain.shiftSplitFallbackBlocked
import com.evvilor.tuantkb.domain.shiftSplitReservedSessionFor
import com.evvilor.tuantkb.domain.shiftSplitSessionFor
import kotlin.math.abs

class TimetableEditor {

    // Makes up to four single-placement moves that remove campus travel conflicts,
    // never touching placements that were already moved or are protected.
    private fun repairCampusTravel(
        project: SchoolProject,
        proposed: List<LessonPlacement>,
        baseMoves: List<PlacementMove>,
        protectedPlacementIds: Set<String>
    ): CampusRepairPlan {
        // On a single campus there is no travel to repair, so the proposal is returned unchanged
        // with no moves.
        if (!project.school.multipleCampuses) return CampusRepairPlan(proposed, emptyList())
        val assignments = project.assignments.associateBy { it.id }
        val baseMovedPlacementIds = baseMoves.mapTo(HashSet()) { it.placementId }
        val repairedMoves = linkedMapOf<String, PlacementMove>()
        var current = proposed
        // Each round moves at most one placement. A repaired placement is then filtered out, so no
        // placement moves twice and at most four moves are made.
        repeat(4) {
            val candidatePlacementIds = campusConflictPlacementIds(project, current)
                .filter { placementId ->
                    placementId !in baseMovedPlacementIds &&
                        placementId !in protectedPlacementIds &&
                        placementId !in repairedMoves
                }
            // No movable placement is left in conflict, so stop early with the moves made so far.
            if (candidatePlacementIds.isEmpty()) return CampusRepairPlan(current, repairedMoves.values.toList())
            // The winner has the fewest campus conflicts left. Ties go to the smallest
            // repairSlotScore distance from the old slot, then the lowest placement id, then the
            // earliest target. The order of these keys decides which placement moves, so keep it.
            val best = candidatePlacementIds.asSequence()
                .mapNotNull { placementId ->
                    val placement = current.firstOrNull { it.id == placementId } ?: return@mapNotNull null
                    val assignment = assignments[placement.assignmentId] ?: return@mapNotNull null
                    val original = placement.toSlot()
                    project.schedule.teachingDays.asSequence().flatMap { day ->
                        sequenceOf(Session.MORNING, Session.AFTERNOON).asSequence().flatMap { session ->
                            val periodLimit = if (session == Session.MORNING) {
                                project.schedule.morningPeriods
                            } else if (project.schedule.hasAfternoonSession) {
                                project.schedule.afternoonPeriods
                            } else {
                                // With no afternoon session, the range 1..0 is empty and no
                                // afternoon target is tried.
                                0
                            }
                            (1..periodLimit).asSequence().mapNotNull { period ->
                                val target = TimetableSlot(day, session, period)
                                if (target == original || !canMovePlacementTo(project, current, placement, assignment, target)) {
                                    return@mapNotNull null
                                }
                                val moved = current.map {
                                    if (it.id == placementId) {
                                        it.copy(dayOfWeek = day, session = session, period = period)
                                    } else {
                                        it
                                    }
                                }
                                val remaining = campusConflictPlacementIds(project, moved)
                                Triple(
                                    PlacementMove(
                                        placementId = placementId,
                                        assignmentId = placement.assignmentId,
                                        from = original,
                                        to = target
                                    ),
                                    moved,
                                    Triple(
                                        remaining.size,
                                        abs(repairSlotScore(project, target) - repairSlotScore(project, original)),
                                        repairSlotScore(project, target)
                                    )
                                )
                            }
                        }
                    }.minByOrNull { it.third.first }
                }
                .minWithOrNull(compareBy(
                    { it.third.first },
                    { it.third.second },
                    { it.first.placementId },
                    { it.third.third }
                ))
                ?: return CampusRepairPlan(current, repairedMoves.values.toList())
            // The next round searches from the layout that includes this move.
            repairedMoves[best.first.placementId] = best.first
            current = best.second
        }
        return CampusRepairPlan(current, repairedMoves.values.toList())
    }

    /**
     * Only placements on the same day and session are compared. When a pair breaks the rule, both
     * ids go in. A placement whose assignment is unknown is skipped on either side. The linked set
     * keeps the order in which conflicts are first seen.
     */
    private fun campusConflictPlacementIds(project: SchoolProject, placements: List<LessonPlacement>): Set<String> {
        val assignments = project.assignments.associateBy { it.id }
        val ids = linkedSetOf<String>()
        placements.forEachIndexed { index, current ->
            val currentAssignment = assignments[current.assignmentId] ?: return@forEachIndexed
            for (previousIndex in 0 until index) {
                val previous = placements[previousIndex]
                if (previous.dayOfWeek != current.dayOfWeek || previous.session != current.session) continue
                val previousAssignment = assignments[previous.assignmentId] ?: continue
                if (!campusPairAllowed(
                        project,
                        currentAssignment,
                        current.dayOfWeek,
                        current.session,
                        current.period,
                        previousAssignment,
                        previous.dayOfWeek,
                        previous.session,
                        previous.period
                    )
                ) {
                    ids += current.id
                    ids += previous.id
                }
            }
        }
        return ids
    }

    private fun canMovePlacementTo(
        project: SchoolProject,
        placements: List<LessonPlacement>,
        placement: LessonPlacement,
        assignment: TeachingAssignment,
        target: TimetableSlot
    ): Boolean {
        if (target.dayOfWeek !in project.schedule.teachingDays) return false
        val maxPeriod = when (target.session) {
            Session.MORNING -> project.schedule.morningPeriods
            else -> {
                if (!project.schedule.hasAfternoonSession) return false
                project.schedule.afternoonPeriods
            }
        }
        if (target.period !in 1..maxPeriod) return false
        if (project.classUnavailableSlots.any {
                it.classId == assignment.classId &&
                    it.dayOfWeek == target.dayOfWeek &&
                    it.session == target.session &&
                    it.period == target.period
            }
        ) {
            return false
        }
        val splitSession = shiftSplitSessionFor(project, assignment)
        // A shift-split assignment with no reserved session may only go to its split session.
        if (splitSession != null &&
            shiftSplitReservedSessionFor(project, assignment) == null &&
            splitSession != target.session
        ) {
            return false
        }
        if (shiftSplitFallbackBlocked(
                project,
                assignment,
                target.dayOfWeek,
                target.session,
                placements
            )
        ) {
            return false
        }
        if (project.teacherUnavailableSlots.any {
                it.teacherId in assignment.teacherIds &&
                    it.dayOfWeek == target.dayOfWeek &&
                    it.session == target.session &&
                    it.period == target.period
            }
        ) {
            return false
        }
        if (assignment.roomId != null && project.roomUnavailableSlots.any {
                it.roomId == assignment.roomId &&
                    it.dayOfWeek == target.dayOfWeek &&
                    it.session == target.session &&
                    it.period == target.period
            }
        ) {
            return false
        }
        // The moving placement does not block itself. Another placement in the target slot blocks
        // the move if it shares a resource, or if its assignment cannot be found.
        val assignments = project.assignments.associateBy { it.id }
        return placements
            .filter { it.id != placement.id && it.toSlot() == target }
            .none { other -> assignments[other.assignmentId]?.let { hasResourceConflict(assignment, it) } ?: true }
    }

    private fun repairSlotScore(project: SchoolProject, slot: TimetableSlot): Int {
        // Days outside the teaching week sort after every teaching day.
        val dayIndex = project.schedule.teachingDays.indexOf(slot.dayOfWeek).takeIf { it >= 0 } ?: (Int.MAX_VALUE / 4)
        val sessionIndex = if (slot.session == Session.MORNING) 0 else 1
        // For example, teaching-day index 2, afternoon, period 3 scores 2*100 + 1*10 + 3 = 213.
        return dayIndex * 100 + sessionIndex * 10 + slot.period
    }

    // Collapses several moves of one placement into one move ending at the last target,
    // and drops moves that end where the placement started.
    private fun mergePlacementMoves(
        original: List<LessonPlacement>,
        moves: List<PlacementMove>
    ): List<PlacementMove> {
        val byId = linkedMapOf<String, PlacementMove>()
        moves.forEach { move ->
            val old = byId[move.placementId]
            // The first move's from is kept and only to is replaced. For example, A→B followed by
            // B→C becomes A→C.
            byId[move.placementId] = old?.copy(to = move.to) ?: move
        }
        // A merged move that ends at its starting slot, such as A→B then B→A, is dropped. A move
        // for a placement missing from original is always kept.
        return byId.values.filter { move ->
            original.firstOrNull { it.id == move.placementId }?.toSlot() != move.to
        }
    }
}
