package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.timetableName
import kotlin.math.abs

class TimetableEditor {
    private companion object

    // Moves the lessons that block the target slot elsewhere, at most four rounds, then inserts directly.
    private fun tryRelocateForInsert(
        project: SchoolProject,
        assignmentId: String,
        target: TimetableSlot,
        deadlineNanos: Long,
    ): ManualInsertPreview? {
        var working = project
        repeat(4) {
            // This acts as a skip rather than an exit: later rounds still run but do nothing once
            // the deadline has passed or no blockers remain.
            if (System.nanoTime() >= deadlineNanos) return@repeat
            val blockers = conflictingPlacementIdsAtTarget(working, assignmentId, target)
            if (blockers.isEmpty()) return@repeat
            val nextStep = blockers
                .asSequence()
                .takeWhile { System.nanoTime() <= deadlineNanos }
                .mapNotNull { blockerId ->
                    findBestRelocation(working, blockerId, assignmentId, target, deadlineNanos)
                }
                .firstOrNull()
                ?: return null
            // Only pure moves are accepted. A step that changes constraints or ejects lessons ends
            // the attempt.
            if (!nextStep.canApply ||
                nextStep.constraintChanges.isNotEmpty() ||
                nextStep.ejectedPlacementIds.isNotEmpty()
            ) return null
            working = apply(working, nextStep)
        }

        // Blockers can remain after four rounds or a timeout, and then the insert is refused.
        if (conflictingPlacementIdsAtTarget(working, assignmentId, target).isNotEmpty()) return null

        val direct = previewInsertDirect(working, assignmentId, target)
        if (!direct.canApply) return null

        val oldById = project.placements.associateBy { it.id }
        val newById = working.placements.associateBy { it.id }
        // Moves are the net change between the original and final placements. A lesson moved twice
        // shows only its start and end, and one moved back is not listed.
        val netMoves = oldById.values.mapNotNull { old ->
            val new = newById[old.id] ?: return@mapNotNull null
            val from = old.toSlot()
            val to = new.toSlot()
            if (from == to) null else PlacementMove(old.id, old.assignmentId, from, to)
        }.sortedWith(compareBy({ it.to.day }, { it.to.session.ordinal }, { it.to.period }))
        // A plan that moves nothing is not reported as a relocation.
        if (netMoves.isEmpty()) return null

        val assignmentsById = project.assignments.associateBy { it.id }
        val dynamicNotes = netMoves.map { movement ->
            val assignment = assignmentsById[movement.assignmentId]
            val subjectCode = project.subjects.firstOrNull { it.id == assignment?.subjectId }?.code.orEmpty()
            val teacherName = assignment?.teacherIds
                ?.mapNotNull { id -> project.teachers.firstOrNull { it.id == id }?.timetableName }
                ?.joinToString(", ")
                .orEmpty()
            "Chuyển ${subjectCode.ifBlank { "tiết" }}" +
                (if (teacherName.isBlank()) "" else " – $teacherName") +
                " từ ${slotLabel(movement.from)} sang ${slotLabel(movement.to)}."
        }

        return direct.copy(
            moves = netMoves,
            changeMessages = dynamicNotes,
            warnings = listOf(
                "Phương án này sẽ thay đổi ${netMoves.size} tiết đã xếp.",
                "Các ràng buộc cứng của giáo viên, lớp, môn và phòng vẫn được giữ nguyên."
            )
        )
    }

    private fun findBestRelocation(
        project: SchoolProject,
        blockerId: String,
        insertAssignmentId: String,
        insertTarget: TimetableSlot,
        deadlineNanos: Long,
    ): ManualMovePreview? {
        val blocker = project.placements.firstOrNull { it.id == blockerId } ?: return null
        val source = blocker.toSlot()
        val originalConflictCount = conflictingPlacementIdsAtTarget(project, insertAssignmentId, insertTarget).size
        var best: ManualMovePreview? = null
        var bestScore = Int.MAX_VALUE

        allSlots(project)
            .asSequence()
            .filterNot { it == source || it == insertTarget }
            .sortedBy { slot ->
                slot.day * 16 + (slot.period - 1) +
                    abs(slot.period - source.period) * 20 +
                    if (slot.session == source.session) 0 else 20
            }
            .takeWhile { System.nanoTime() <= deadlineNanos }
            .forEach { slot ->
                val preview = previewMoveInternal(project, blockerId, slot, 0, allowEject = false)
                if (!preview.canApply || preview.constraintChanges.isNotEmpty() || preview.ejectedPlacementIds.isNotEmpty()) return@forEach
                if (preview.moves.size > 3) return@forEach
                val after = runCatching { apply(project, preview) }.getOrNull() ?: return@forEach
                val afterConflictCount = conflictingPlacementIdsAtTarget(after, insertAssignmentId, insertTarget).size
                // Each accepted step must strictly reduce the conflicts at the target, so every
                // round makes progress.
                if (afterConflictCount >= originalConflictCount) return@forEach

                // Fewer moves, nearby periods, the same session and a better-looking timetable score lower.
                val movePenalty = preview.moves.size * 250
                val distancePenalty = abs(slot.period - source.period) * 4
                val sessionPenalty = if (slot.session == source.session) 0 else 20
                val beautyPenalty = (beautyPenalty(after, after.placements) - beautyPenalty(project, project.placements)).coerceAtLeast(-80)
                val score = movePenalty + distancePenalty + sessionPenalty + beautyPenalty
                // On ties, the strict comparison keeps the earliest slot in search order.
                if (score < bestScore) {
                    bestScore = score
                    best = preview
                }
            }
        return best
    }

    private fun conflictingPlacementIdsAtTarget(
        project: SchoolProject,
        insertAssignmentId: String,
        target: TimetableSlot,
    ): Set<String> {
        val draft = linkedAssignments(project, insertAssignmentId)
        val assignmentsById = project.assignments.associateBy { it.id }
        val ids = linkedSetOf<String>()
        project.placements.filter { it.toSlot() == target }.forEach { occurrence ->
            val existing = assignmentsById[occurrence.assignmentId] ?: return@forEach
            if (draft.any { candidate -> hasPlacementConflict(project, candidate, existing) }) {
                // All linked occurrences at the target are added, and the set removes duplicates.
                ids += linkedOccurrencePlacementIds(project, occurrence.assignmentId, target)
            }
        }
        return ids
    }

    private fun allSlots(project: SchoolProject): List<TimetableSlot> = buildList {
        project.schedule.teachingDays.forEach { day ->
            for (period in 1..project.schedule.morningPeriods) add(TimetableSlot(day, Session.MORNING, period))
            if (project.schedule.hasAfternoonSession) {
                for (period in 1..project.schedule.afternoonPeriods) add(TimetableSlot(day, Session.AFTERNOON, period))
            }
        }
    }

}
