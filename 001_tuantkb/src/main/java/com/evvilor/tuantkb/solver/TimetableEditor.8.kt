package com.evvilor.tuantkb.solver

import androidx.compose.runtime.internal.StabilityInferred
import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import kotlin.math.abs

@StabilityInferred(parameters = 1)
class TimetableEditor {

    private companion object {
        const val MAX_ALTERNATIVE_STATES = 1_024
    }

    // Tries to free the target slot by first moving a blocking lesson to another slot
    // and then moving the source lesson into the target.
    private fun tryAlternativeChain(
        project: SchoolProject,
        sourcePlacementId: String,
        target: TimetableSlot,
        moves: List<PlacementMove>,
        fixedMove: PlacementMove,
        alternativeDepth: Int,
        searchContext: AlternativeSearchContext?
    ): AlternativeChainAttempt {
        val assignments = project.assignments.associateBy { it.id }
        val fixedSourceMoves = (listOf(fixedMove) + moves)
            .distinctBy { move -> move.placementId }
            .filter { move -> isFixed(project, move.assignmentId, move.from) }
        // With no fixed source moves there is no chain to try, so it reports zero states and not
        // exhausted.
        if (fixedSourceMoves.isEmpty()) return AlternativeChainAttempt(null, 0, false)
        val blockers = fixedSourceMoves
            .flatMap { fixed ->
                val fixedAssignment = assignments[fixed.assignmentId] ?: return@flatMap emptyList()
                // A blocker is a non-fixed move into a fixed lesson's origin slot that shares a
                // resource with that fixed lesson.
                moves.filter { candidate ->
                    candidate.placementId != fixed.placementId &&
                        candidate.to == fixed.from &&
                        assignments[candidate.assignmentId]?.let {
                            hasResourceConflict(it, fixedAssignment)
                        } == true &&
                        !isFixed(project, candidate.assignmentId, candidate.from)
                }
            }
            .distinctBy { it.placementId }
        if (blockers.isEmpty()) return AlternativeChainAttempt(null, 0, false)

        // The context is passed on to nested previews, so visited keys, the state count and the
        // deadline cover the whole recursive search rather than one call.
        val state = searchContext ?: AlternativeSearchContext()
        // Blockers whose own move lands on the target score 2 and are tried after the others; ties
        // go by day, session, then period.
        for (blocker in blockers.sortedWith(
            compareBy<PlacementMove> { blocker ->
                movesRequiredToFreeSlot(blocker, target)
            }.thenBy { blocker -> blocker.from.dayOfWeek }
                .thenBy { blocker -> blocker.from.session }
                .thenBy { blocker -> blocker.from.period }
        )) {
            // The search budget is checked before each blocker and again before each alternative,
            // so the call stops as soon as the shared state count or the deadline is reached.
            if (state.exploredStates >= MAX_ALTERNATIVE_STATES ||
                System.nanoTime() >= state.deadlineNanos
            ) break

            val blockingPlacement = project.placements.firstOrNull {
                it.id == blocker.placementId
            } ?: continue
            val alternatives = allSlots(project)
                .asSequence()
                .filter { slot ->
                    slot != target &&
                        !(slot.dayOfWeek == blockingPlacement.dayOfWeek &&
                            slot.session == blockingPlacement.session &&
                            slot.period == blockingPlacement.period)
                }
                .sortedBy { slot -> alternativeSlotScore(project, blockingPlacement, slot) }

            for (alternative in alternatives) {
                if (state.exploredStates >= MAX_ALTERNATIVE_STATES ||
                    System.nanoTime() >= state.deadlineNanos
                ) break
                // The key ends with the full placement signature, so the same blocker and
                // alternative under a different layout counts as a new state.
                val stateKey = buildString {
                    append(sourcePlacementId).append('|')
                    append(target.dayOfWeek).append('|')
                        .append(target.session).append('|')
                        .append(target.period).append('|')
                    append(blockingPlacement.id).append('|')
                    append(alternative.dayOfWeek).append('|')
                        .append(alternative.session).append('|')
                        .append(alternative.period).append('|')
                    append(placementStateSignature(project))
                }
                // A key already seen is skipped without counting toward MAX_ALTERNATIVE_STATES.
                if (!state.visited.add(stateKey)) continue
                state.exploredStates += 1

                // Nested alternative search is turned off here, so moving the blocker cannot start
                // its own chain.
                val blockerPreview = previewMoveInternal(
                    project = project,
                    sourcePlacementId = blockingPlacement.id,
                    target = alternative,
                    alternativeDepth = alternativeDepth + 1,
                    searchContext = state,
                    allowAlternativeSearch = false
                )
                // Only a clean blocker move is kept: it must apply with no constraint changes and
                // no ejected lessons.
                if (!blockerPreview.canApply ||
                    !blockerPreview.constraintChanges.isEmpty() ||
                    blockerPreview.ejectedPlacementIds.isNotEmpty()
                ) continue

                // A failing apply rejects this alternative instead of ending the search.
                val afterBlocker = runCatching {
                    apply(project, blockerPreview)
                }.getOrNull() ?: continue
                val targetPreview = previewMoveInternal(
                    project = afterBlocker,
                    sourcePlacementId = sourcePlacementId,
                    target = target,
                    alternativeDepth = alternativeDepth + 1,
                    searchContext = state
                )
                if (!targetPreview.canApply ||
                    !targetPreview.constraintChanges.isEmpty() ||
                    targetPreview.ejectedPlacementIds.isNotEmpty()
                ) continue

                val updated = runCatching {
                    apply(afterBlocker, targetPreview)
                }.getOrNull() ?: continue
                val rawMoves = blockerPreview.moves + targetPreview.moves
                val mergedMoves = mergePlacementMoves(project.placements, rawMoves)
                if (isValidAlternativeResult(project, updated, mergedMoves)) {
                    return AlternativeChainAttempt(
                        ManualMovePreview(
                            mergedMoves,
                            emptyList(),
                            mergeChanges(
                                listOf(
                                    blockerPreview.constraintChanges,
                                    targetPreview.constraintChanges
                                )
                            ),
                            (
                                blockerPreview.ejectedPlacementIds +
                                    targetPreview.ejectedPlacementIds
                                ),
                            blockerPreview.repairMessages + targetPreview.repairMessages
                        ),
                        state.exploredStates,
                        false
                    )
                }
            }
        }
        // The last flag is true when the search stopped on budget or deadline rather than running
        // out of candidates.
        return AlternativeChainAttempt(
            null,
            state.exploredStates,
            state.exploredStates >= MAX_ALTERNATIVE_STATES ||
                System.nanoTime() >= state.deadlineNanos
        )
    }

    /**
     * Example: one teaching day later, two periods away, other session gives 1*20 + 2*2 + 8 = 32.
     * A day not in teachingDays gets index -1.
     */
    private fun alternativeSlotScore(
        project: SchoolProject,
        placement: LessonPlacement,
        slot: TimetableSlot
    ): Int {
        val days = project.schedule.teachingDays
        val dayDistance = abs(
            days.indexOf(slot.dayOfWeek) -
                days.indexOf(placement.dayOfWeek)
        )
        val periodDistance = abs(slot.period - placement.period)
        val sessionPenalty = if (slot.session == placement.session) 0 else 8
        return dayDistance * 20 + periodDistance * 2 + sessionPenalty
    }

    /**
     * Sorting by id makes the signature independent of list order.
     */
    private fun placementStateSignature(project: SchoolProject): String =
        project.placements
            .asSequence()
            .sortedBy { it.id }
            .joinToString(";") { placement ->
                buildString {
                    append(placement.id).append(':')
                    append(placement.assignmentId).append(':')
                    append(placement.dayOfWeek).append(':')
                    append(placement.session).append(':')
                    append(placement.period)
                }
            }

    private fun movesRequiredToFreeSlot(
        move: PlacementMove,
        target: TimetableSlot
    ): Int = if (move.to == target) 2 else 1
}
