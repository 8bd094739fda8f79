package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.combinedGroupForAssignment
import com.evvilor.tuantkb.domain.effectiveMaxPeriodsPerSession
import kotlin.jvm.internal.Ref

class TimetableEditor {

    // Searches for an atomic relocation of the selected lessons to a target slot: the lessons that
    // conflict there are evicted and re-placed within staged disruption limits, and a diagnostic
    // report of the search is built.
    private fun tryAtomicRelocation(
        project: SchoolProject,
        movedLessonIds: Set<String>,
        targetSlot: TimetableSlot,
        preDeadline: Long,
        movedBySameMove: Set<String>,
    ): AlternativeChainAttempt {
        val searchContext = AlternativeSearchContext(preDeadline)
        val current = project.placements
        val currentById = current.associateBy { it.id }
        val assignmentsById = project.assignments.associateBy { it.id }
        val slotUniverse = allSlots(project)
        val reasons = LinkedHashSet<String>()
        val diagnosticCounters = LinkedHashMap<String, Int>()
        val generatedCandidates = Ref.IntRef()
        val duplicateBranches = Ref.IntRef()
        val completeLeaves = Ref.IntRef()
        val validLeaves = Ref.IntRef()
        val filteredBranches = Ref.IntRef()
        val blockedCandidates = Ref.IntRef()
        val rejectedLeaves = Ref.IntRef()
        val depthCutBranches = Ref.IntRef()
        val unopenedBranches = Ref.IntRef()
        val bestPendingBlockers = Ref.IntRef()
        // Int.MAX_VALUE means no partial result has been recorded yet; the summary then reports
        // the direct blocker count instead.
        bestPendingBlockers.element = Int.MAX_VALUE
        val bestPreparationMoves = Ref.IntRef()
        val cutDepth = Ref.BooleanRef()
        val currentGenerationLimit = Ref.IntRef()
        // Both limits are placeholders; each stage overwrites them before the search runs.
        currentGenerationLimit.element = 1024
        val currentRemoveLimit = Ref.IntRef()
        currentRemoveLimit.element = Int.MAX_VALUE
        val stagePreCutBranches = Ref.IntRef()
        val cutTeacherCap = Ref.IntRef()
        val visitedStates = HashSet<Long>()
        val stageDiagnostics = mutableListOf<String>()

        // Assignments of the same combined lesson group share one key.
        val groupKeys = assignmentsById.keys.associateWith { id ->
            combinedGroupForAssignment(project, id)?.let { "group:${it.id}" } ?: "assignment:$id"
        }

        // Maps every placement id to the ids of all placements of the same group in the same slot.
        val occurrenceIds = buildMap<String, Set<String>> {
            // Placements of one combined group in the same slot form a single occurrence, so they
            // are evicted or moved together.
            current
                .groupBy { (groupKeys[it.assignmentId] ?: "assignment:${it.assignmentId}") to it.toSlot() }
                .values
                .forEach { rows ->
                    val ids = rows.mapTo(LinkedHashSet()) { it.id }
                    // Every id in an occurrence maps to the same set, so a lookup by any member
                    // returns all of them.
                    ids.forEach { put(it, ids) }
                }
        }
        val conflictCache = HashMap<String, Boolean>()
        val reducedDomainCache = HashMap<String, List<TimetableSlot>>()
        val teacherSessionCaps = project.teacherLoadRules
            .mapNotNull { rule -> rule.maxPeriodsPerSession?.let { rule.teacherId to it } }
            .toMap()
        // Smallest per-session cap among the assignments of each class and subject.
        val subjectSessionCaps = assignmentsById.values
            .groupBy { it.classId to it.subjectId }
            .mapValues { (_, group) -> group.minOf { effectiveMaxPeriodsPerSession(project, it) } }
        val alternateDayKeys = project.subjectClassRules
            .filter { it.alternateDays }
            .mapTo(HashSet()) { it.classId to it.subjectId }

        // An empty selection, or one that is locked, returns no preview with zero explored states
        // and no reasons.
        if (movedLessonIds.isEmpty() || tryAtomicRelocationLocked(currentById, project, movedLessonIds)) {
            return AlternativeChainAttempt(null, 0, false)
        }

        val districtMoved = tryAtomicRelocationAt(currentById, movedLessonIds, targetSlot)
        if (!tryAtomicRelocationAllowed(assignmentsById, project, districtMoved, targetSlot)) {
            return AlternativeChainAttempt(
                null,
                0,
                false,
                listOf("Vị trí đích bị cấm hoặc không khả dụng")
            )
        }

        // Only placements already in the target slot that clash with a moved lesson are evicted,
        // widened to their whole occurrence.
        val additionalDirectBlockers = current
            .filter { placement ->
                placement.id !in movedLessonIds &&
                        placement.toSlot() == targetSlot &&
                        districtMoved.any { moved ->
                            tryAtomicRelocationConflict(assignmentsById, conflictCache, project, moved, placement)
                        }
            }
            .flatMapTo(LinkedHashSet()) { tryAtomicRelocationOccurrence(occurrenceIds, it.id) }
        // One locked lesson among the evicted ones makes the move impossible, so the search is
        // skipped.
        if (tryAtomicRelocationLocked(currentById, project, additionalDirectBlockers)) {
            return AlternativeChainAttempt(null, 0, false, listOf("Xung đột trực tiếp với tiết đã khóa"))
        }

        val baseRemaining = current.filterNot { placement ->
            placement.id in movedLessonIds ||
                    placement.id in additionalDirectBlockers
        }

        // The starting state has the moved lessons at the target and the evicted lessons taken
        // out.
        val baseline = baseRemaining + districtMoved
        // If the baseline yields 1 move and 2 lessons are evicted, the minimum is 3, and the
        // stages allow 3, 4, 5, then unlimited changes.
        val minimumDisruption = tryAtomicRelocationMovesFor(currentById, baseline).size + additionalDirectBlockers.size
        // Each stage allows one more change and a larger branch budget, so the least disruptive
        // answer is found first.
        val stages = listOf(
            minimumDisruption to 96,
            minimumDisruption + 1 to 256,
            minimumDisruption + 2 to 704,
            Int.MAX_VALUE to 1024
        )

        var foundAlternative: ManualMovePreview? = null
        for ((removeLimit, generationLimit) in stages) {
            // The deadline and the 1024-state budget are shared by all stages, because
            // exploredStates is never reset.
            if (System.nanoTime() >= searchContext.deadlineNanos ||
                searchContext.exploredStates >= 1024
            ) {
                break
            }
            currentRemoveLimit.element = removeLimit
            // The per-stage budget never exceeds the overall 1024-state budget.
            currentGenerationLimit.element = minOf(generationLimit, 1024)
            // States pruned under a tighter limit may succeed under a looser one, so per-stage
            // visits are cleared, while visitedStates keeps the total of unique states.
            searchContext.visited.clear()
            val stageStartedAt = searchContext.exploredStates

            foundAlternative = tryAtomicRelocationSearch(
                searchContext, currentGenerationLimit, cutDepth, depthCutBranches, currentRemoveLimit,
                stagePreCutBranches, cutTeacherCap, bestPendingBlockers, bestPreparationMoves, project,
                visitedStates, duplicateBranches, completeLeaves, movedLessonIds, rejectedLeaves, unopenedBranches,
                generatedCandidates, validLeaves, currentById, assignmentsById, teacherSessionCaps,
                subjectSessionCaps, alternateDayKeys, reasons, diagnosticCounters, current, movedBySameMove,
                occurrenceIds, reducedDomainCache, slotUniverse, filteredBranches, blockedCandidates, conflictCache,
                baseline, additionalDirectBlockers, movedLessonIds, 0
            )
            val currentStageBranches = searchContext.exploredStates - stageStartedAt
            stageDiagnostics += "giới hạn đổi=${removeLimit.takeIf { it < Int.MAX_VALUE } ?: "không giới hạn"}: $currentStageBranches"
            // The first success stops widening, which keeps the fewest extra changes.
            if (foundAlternative != null) break
        }

        val bestRemoveCount =
            if (bestPendingBlockers.element == Int.MAX_VALUE) additionalDirectBlockers.size
            else bestPendingBlockers.element
        val topReasons =
            diagnosticCounters.entries
                .sortedByDescending { it.value }
                .take(5)
                .joinToString("; ") { (reason, count) -> "$reason × $count" }
        val diagnostics =
            "Ứng viên tạo=${generatedCandidates.element}, mở rộng=${searchContext.exploredStates}, " +
                    "hoàn chỉnh=${completeLeaves.element}, hợp lệ=${validLeaves.element}, " +
                    "trùng=${duplicateBranches.element}, loại tĩnh=${filteredBranches.element}, " +
                    "vướng khóa/ghim=${blockedCandidates.element}, trạng thái cuối bị loại=${rejectedLeaves.element}, " +
                    "cắt độ sâu=${depthCutBranches.element}, trạng thái duy nhất=${visitedStates.size}, " +
                    "cắt theo phạm vi=${stagePreCutBranches.element}, " +
                    "cắt quá tải trong phạm vi=${cutTeacherCap.element}, các pha=${stageDiagnostics.joinToString(" / ")}, " +
                    "nhánh chưa xét quan sát được=${unopenedBranches.element}, gần nhất: còn $bestRemoveCount tiết chờ, " +
                    "${bestPreparationMoves.element} tiết đổi. " + topReasons
        System.err.println("TuanTKB manual search: $diagnostics")

        // The cut-off flag is re-checked here, so it can be true even when a preview was found.
        return AlternativeChainAttempt(
            foundAlternative,
            searchContext.exploredStates,
            cutDepth.element || searchContext.exploredStates >= 1024 ||
                    System.nanoTime() >= searchContext.deadlineNanos,
            reasons.toList(),
            diagnostics,
        )
    }

}
