package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.TeachingAssignment
import kotlin.jvm.internal.Ref

class TimetableEditor {

    /** A target slot for one pending group, with the rows it displaces and its ranking score. */
    private class Candidate(
        val slot: TimetableSlot,
        val rows: List<LessonPlacement>,
        val blockers: Set<String>,
        val score: Int,
    )

    /**
     * Recursive step of the atomic relocation search. Places one pending group at a time,
     * pushes displaced lessons back into the pending set and returns the first complete
     * arrangement that passes validation, or null once the limits or deadline are hit.
     */
    private fun tryAtomicRelocationSearch(
        context: AlternativeSearchContext,
        stageLimit: Ref.IntRef,
        depthLimited: Ref.BooleanRef,
        depthPruned: Ref.IntRef,
        disruptionLimit: Ref.IntRef,
        stagePruned: Ref.IntRef,
        capacityPruned: Ref.IntRef,
        bestPending: Ref.IntRef,
        bestMoved: Ref.IntRef,
        project: SchoolProject,
        uniqueStates: HashSet<String>,
        duplicates: Ref.IntRef,
        complete: Ref.IntRef,
        selectedIds: Set<String>,
        rejectedLeaves: Ref.IntRef,
        queuedAtStop: Ref.IntRef,
        generated: Ref.IntRef,
        valid: Ref.IntRef,
        byId: Map<String, LessonPlacement>,
        assignments: Map<String, TeachingAssignment>,
        teacherCaps: Map<String, Int>,
        subjectCaps: Map<Pair<String, String>, Int>,
        alternateScopes: HashSet<Pair<String, String>>,
        reasons: LinkedHashSet<String>,
        rejectionCounts: LinkedHashMap<String, Int>,
        original: List<LessonPlacement>,
        insertedIds: Set<String>,
        occurrences: Map<String, Set<String>>,
        domains: HashMap<Set<String>, List<TimetableSlot>>,
        slots: List<TimetableSlot>,
        staticRejected: Ref.IntRef,
        blockedCandidates: Ref.IntRef,
        conflicts: HashMap<Pair<String, String>, Boolean>,
        rows: List<LessonPlacement>,
        pending: Set<String>,
        pinned: Set<String>,
        depth: Int,
    ): ManualMovePreview? {
        if (context.exploredStates >= stageLimit.element || System.nanoTime() >= context.deadlineNanos) return null
        if (depth > 12) {
            depthLimited.element = true
            depthPruned.element++
            return null
        }
        // Disruption estimate is the rows already off their byId position plus the pending ids
        // still to place, e.g. 3 moved + 2 pending = 5, pruned when the limit is 4.
        val estimatedDisruption = tryAtomicRelocationMovesFor(byId, this, rows).size + pending.size
        if (estimatedDisruption > disruptionLimit.element) {
            stagePruned.element++
            return null
        }
        // The extra prune runs only when the limit is not Int.MAX_VALUE and the estimate already
        // equals it exactly, so the branch has no room left for another move.
        if (disruptionLimit.element != Int.MAX_VALUE && estimatedDisruption == disruptionLimit.element &&
            tryAtomicRelocationHasMonotonicConflict(assignments, teacherCaps, subjectCaps, alternateScopes, rows)
        ) {
            capacityPruned.element++
            return null
        }
        if (pending.size < bestPending.element) {
            bestPending.element = pending.size
            bestMoved.element = tryAtomicRelocationMovesFor(byId, this, rows).size
        }
        // The key also holds the sorted pending and pinned ids, so one layout reached with
        // different open work counts as distinct states; sorting makes set order irrelevant.
        val key = placementStateSignature(project.copy(placements = rows)) + "|" +
            pending.sorted().joinToString(",") + "|" +
            pinned.sorted().joinToString(",")
        uniqueStates.add(key)
        // Visited is shared by every branch, so a state already expanded elsewhere is never
        // expanded again, even if that branch failed.
        if (!context.visited.add(key)) {
            duplicates.element++
            return null
        }

        if (pending.isEmpty()) {
            complete.element++
            val moves = tryAtomicRelocationMovesFor(byId, this, rows)
            // Assignments of the selected lessons are always validated, even when those lessons
            // end up unmoved.
            val affectedIds = (moves.map { it.assignmentId } + selectedIds.map { byId.getValue(it).assignmentId }).toSet()
            val errors = validateRemainingConflicts(project, rows, moves) +
                validateAdvancedConstraints(project, rows, affectedIds)
            if (errors.isNotEmpty()) {
                rejectedLeaves.element++
                errors.forEach { tryAtomicRelocationReject(reasons, rejectionCounts, it) }
                // Try to repair the leaf by re-placing the groups that cause overload.
                val repairGroups = tryAtomicRelocationOverloadContributors(
                    selectedIds, assignments, project, original, byId, insertedIds, occurrences, rows, moves,
                ).filter { group -> group.none { it in pinned } && !tryAtomicRelocationLocked(byId, this, project, group) }
                for ((index, group) in repairGroups.withIndex()) {
                    if (context.exploredStates >= stageLimit.element || System.nanoTime() >= context.deadlineNanos) {
                        queuedAtStop.element += repairGroups.size - index
                        break
                    }
                    context.exploredStates++
                    generated.element++
                    tryAtomicRelocationSearch(
                        context, stageLimit, depthLimited, depthPruned, disruptionLimit, stagePruned, capacityPruned,
                        bestPending, bestMoved, project, uniqueStates, duplicates, complete, selectedIds,
                        rejectedLeaves, queuedAtStop, generated, valid, byId, assignments, teacherCaps, subjectCaps,
                        alternateScopes, reasons, rejectionCounts, original, insertedIds, occurrences, domains, slots,
                        staticRejected, blockedCandidates, conflicts, rows.filterNot { it.id in group }, group,
                        pinned, depth + 1,
                    )?.let { return it }
                }
                // A leaf with errors is never accepted; only a repaired descendant can succeed.
                return null
            }
            if (!isValidAlternativeResult(project, project.copy(placements = rows), moves)) {
                rejectedLeaves.element++
                tryAtomicRelocationReject(reasons, rejectionCounts, "Không đạt kiểm định toàn vẹn cuối")
                return null
            }
            valid.element++
            return ManualMovePreview(moves, emptyList())
        }

        val occupied = rows.groupBy { toSlot(it) }
        val sessionRows = rows.groupBy { it.dayOfWeek to it.session }
        val pinnedRows = rows.filter { it.id in pinned }
        // Pending ids become whole occurrence groups, deduplicated, so lessons of one group are
        // placed together.
        val groups = pending.map { tryAtomicRelocationOccurrence(occurrences, it) }.distinct()
        val choices = mutableListOf<Pair<Set<String>, List<Candidate>>>()
        for (group in groups) {
            if (System.nanoTime() >= context.deadlineNanos) {
                queuedAtStop.element++
                return null
            }
            val candidates = tryAtomicRelocationDomain(
                domains, slots, staticRejected, byId, assignments, project, this, reasons, rejectionCounts, group,
            ).mapNotNull { slot ->
                generated.element++
                val placed = tryAtomicRelocationAt(byId, group, slot)
                // Conflicting rows in the target slot are widened to their whole occurrence group,
                // so a displaced group is lifted and re-placed as one unit.
                val blockers = occupied[slot].orEmpty()
                    .filter { other -> placed.any { tryAtomicRelocationConflict(assignments, conflicts, this, project, it, other) } }
                    .flatMapTo(LinkedHashSet()) { tryAtomicRelocationOccurrence(occurrences, it.id) }
                if (blockers.any { it in pinned } || tryAtomicRelocationLocked(byId, this, project, blockers)) {
                    blockedCandidates.element++
                    tryAtomicRelocationReject(reasons, rejectionCounts, "Vị trí vướng tiết khóa hoặc tiết đã bảo vệ")
                    return@mapNotNull null
                }
                // Blockers are excluded because they leave this session when the candidate is
                // taken.
                val remaining = sessionRows[slot.dayOfWeek to slot.session].orEmpty().filterNot { it.id in blockers }
                val pinnedRemaining = remaining.filter { it.id in pinned }
                // Pinned rows alone must take no capacity penalty; any penalty there cannot be
                // relieved by moving them.
                if (tryAtomicRelocationCapacityPenalty(project, assignments, pinnedRemaining, placed, slot, pinnedRows, emptySet()) > 0) {
                    tryAtomicRelocationReject(reasons, rejectionCounts, "Giới hạn tải của các tiết đã ghim trong nhánh")
                    null
                } else {
                    Candidate(
                        slot,
                        placed,
                        blockers,
                        blockers.size * 200 +
                            tryAtomicRelocationCapacityPenalty(project, assignments, remaining, placed, slot, rows, blockers) +
                            alternativeSlotScore(project, byId.getValue(group.first()), slot),
                    )
                }
            }.sortedBy { it.score }
            // One group without any slot makes the whole state unsolvable, so no branch is
            // expanded.
            if (candidates.isEmpty()) {
                tryAtomicRelocationReject(reasons, rejectionCounts, "Blocker không còn ô khả dụng")
                return null
            }
            choices.add(group to candidates)
        }

        // Expand the most constrained group first; among ties prefer the larger group.
        val (group, candidates) = choices.minWithOrNull(
            compareBy<Pair<Set<String>, List<Candidate>>> { it.second.size }.thenByDescending { it.first.size },
        ) ?: return null
        val movedSoFar = tryAtomicRelocationMovesFor(byId, this, rows).size
        for ((index, candidate) in candidates.withIndex()) {
            if (context.exploredStates >= stageLimit.element || System.nanoTime() >= context.deadlineNanos) {
                queuedAtStop.element += candidates.size - index
                break
            }
            val nextPending = pending - group + candidate.blockers
            // Counts only rows whose slot differs from their byId position, so returning a group
            // to its own slot adds no move.
            val addedMoves = candidate.rows.count { toSlot(byId.getValue(it.id)) != toSlot(it) }
            // Skips rather than breaks, because candidates are sorted by score, not by disruption;
            // e.g. 4 moved + 2 added + 3 pending = 9 exceeds a limit of 8, yet a later candidate
            // may fit.
            if (movedSoFar + addedMoves + nextPending.size > disruptionLimit.element) {
                stagePruned.element++
                continue
            }
            val next = rows.filterNot { it.id in candidate.blockers } + candidate.rows
            context.exploredStates++
            tryAtomicRelocationSearch(
                context, stageLimit, depthLimited, depthPruned, disruptionLimit, stagePruned, capacityPruned,
                bestPending, bestMoved, project, uniqueStates, duplicates, complete, selectedIds, rejectedLeaves,
                queuedAtStop, generated, valid, byId, assignments, teacherCaps, subjectCaps, alternateScopes,
                reasons, rejectionCounts, original, insertedIds, occurrences, domains, slots, staticRejected,
                blockedCandidates, conflicts, next, nextPending, pinned + group, depth + 1,
            )?.let { return it }
        }
        return null
    }
}
