/*
 * Edits a school timetable by hand. It can insert the unscheduled lessons of a teaching assignment
 * into a chosen slot, rank candidate slots for such an insert, or move a placed lesson by swapping
 * the contents of two cells. Each entry point first builds a preview holding moves, errors, rule
 * relaxations and ejections, and leaves the project untouched. A separate apply step re-checks
 * that preview against the current project and returns a new copy. When a direct insert or swap
 * breaks a rule, bounded searches relocate the blocking lessons within one time budget. Combined
 * lesson groups move together and fixed placements are refused as moves.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.SubjectClassRule
import com.evvilor.tuantkb.domain.SubjectSessionMode
import com.evvilor.tuantkb.domain.SubjectSessionRule
import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.campusPairAllowed
import com.evvilor.tuantkb.domain.campusPlacementErrors
import com.evvilor.tuantkb.domain.combinedGroupForAssignment
import com.evvilor.tuantkb.domain.effectiveMaxPeriodsPerSession
import com.evvilor.tuantkb.domain.effectiveSubjectSessionRule
import com.evvilor.tuantkb.domain.shiftSplitFallbackBlocked
import com.evvilor.tuantkb.domain.shiftSplitReservedSessionFor
import com.evvilor.tuantkb.domain.shiftSplitSessionFor
import com.evvilor.tuantkb.domain.subjectClassRule
import com.evvilor.tuantkb.domain.subjectConsecutiveRule
import com.evvilor.tuantkb.domain.subjectSessionRule
import com.evvilor.tuantkb.domain.subjectUnavailableAt
import com.evvilor.tuantkb.domain.teacherLoadRule
import com.evvilor.tuantkb.domain.timetableName
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Formats a slot for user messages as day number, period number and session. Any session other
 * than MORNING is labelled as the afternoon one.
 */
fun slotLabel(slot: TimetableSlot): String =
    "Thứ ${slot.dayOfWeek}, tiết ${slot.period}, ${if (slot.session == Session.MORNING) "buổi sáng" else "buổi chiều"}"

/**
 * Has no fields of its own. Every method takes the project as a value and returns previews or new
 * project copies, so one instance can serve any number of edits. Each search call builds its own
 * deadline and visited-state context.
 */
class TimetableEditor {
    /**
     * Inserts each selected assignment at the same target in turn. The updated project is passed
     * along the loop, so later previews see earlier inserts and relocations. Ids are de-duplicated
     * first. Each failure is recorded as a skip message and does not stop the batch; failures are
     * an unknown id, an assignment already full, a preview that cannot apply, or apply throwing.
     * Example: with ids [A, B, A] and A already at its weekly count, A gets one skip message and
     * only B is tried.
     */
    fun applyBulkInsert(
        project: SchoolProject,
        assignmentIds: List<String>,
        target: TimetableSlot,
    ): BulkInsertResult {
        // Replaced only after a successful apply, so a failed item leaves the project exactly as
        // the previous item left it.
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
            // Counts only the placements of this assignment. previewInsert then also checks every
            // other assignment of the combined group.
            val assignedCount = current.placements.count { it.assignmentId == assignmentId }
            if (assignedCount >= assignment.periodsPerWeek) {
                skipped.add("$subjectCode · lớp $classCode: đã đủ ${assignment.periodsPerWeek} tiết/tuần.")
                return@forEach
            }
            // The preview is built against the project as the earlier items left it. Two items
            // aimed at the same cell therefore compete, and the second sees the first as a
            // blocker.
            val preview = previewInsert(current, assignmentId, target)
            if (!preview.canApply) {
                val reason = preview.errors.firstOrNull()
                    ?: "không còn vị trí hợp lệ tại ${slotLabel(target)}."
                skipped.add("$subjectCode · lớp $classCode: $reason")
                return@forEach
            }
            // applyInsert throws on any check that fails on the current project. runCatching turns
            // such a throw into a skip, so the batch always returns a result.
            val updated = runCatching { applyInsert(current, preview) }.getOrNull()
            if (updated == null) {
                skipped.add("$subjectCode · lớp $classCode: không thể áp dụng phương án chèn.")
                return@forEach
            }
            current = updated
            inserted.add(assignmentId)
            // Adds this item's relocation moves. Moves of different items are summed even when
            // they touch the same placement.
            totalRelocations += preview.relocationMoves.size
        }
        return BulkInsertResult(current, inserted, skipped, totalRelocations)
    }

    /**
     * Returns the direct insert preview at once when it already passes. Otherwise, unless a
     * blocker that no relocation can lift is present, three attempts follow. First a staged atomic
     * relocation runs on a virtual copy that already holds the new lessons at the target. Next the
     * round-based blocker relocation runs. Last, the direct preview is returned with a search
     * summary appended to its errors. Both searches share one deadline.
     */
    fun previewInsert(project: SchoolProject, assignmentId: String, target: TimetableSlot): ManualInsertPreview {
        val direct = previewInsertDirect(project, assignmentId, target)
        if (direct.canApply) return direct
        // Computed on the unchanged project. It only decides whether the round-based relocation is
        // tried as the second attempt.
        val selectedBlockers = conflictingPlacementIdsAtTarget(project, assignmentId, target)
        // Holds every assignment of the combined group, or just the assignment itself, so all
        // later checks cover the whole group.
        val linkedAssignments = linkedAssignments(project, assignmentId)
        val targetErrors = validateTarget(project, target)
        // Three situations are left to the direct errors because moving other lessons would not
        // change them: an invalid target, a linked assignment already at its weekly count, or a
        // linked assignment already sitting in the target cell. In those cases the search is
        // skipped.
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
        // The copy keeps all real placements, so the search below sees every existing lesson plus
        // the group at the target.
        val virtualProject = project.copy(placements = project.placements + virtualPlacements)
        // One deadline for both searches. MAX_ALTERNATIVE_SEARCH_MILLIS of 1 000 ms becomes 1 000
        // 000 000 ns.
        val globalDeadline = System.nanoTime() + MAX_ALTERNATIVE_SEARCH_MILLIS * 1_000_000L
        // The ids that the new rows received from the LessonPlacement constructor. They are passed
        // both as the moved set and as the inserted set.
        val virtualIds = virtualPlacements.mapTo(HashSet()) { it.id }
        // The virtual rows already sit at the target, so they yield no moves. The returned moves
        // therefore touch only displaced lessons and can be replayed on the real project. Passing
        // them as inserted rows makes the overload repair treat their load as new.
        val atomicAttempt = tryAtomicRelocation(virtualProject, virtualIds, target, globalDeadline, virtualIds)
        val atomicMoves = atomicAttempt.preview?.moves
        if (!atomicMoves.isNullOrEmpty()) {
            // The search validated a project that contains the virtual rows. The insert is checked
            // again on the real project with only those moves applied, the same way as a direct
            // insert.
            val movedProject = project.copy(placements = applyMoves(project.placements, atomicMoves))
            val movedPreview = previewInsertDirect(movedProject, assignmentId, target)
            if (movedPreview.canApply) {
                // The direct preview on the moved project supplies the inserted rows; the
                // relocation moves and their labels are attached so applyInsert replays them
                // first.
                return movedPreview.copy(
                    relocationMoves = atomicMoves,
                    changeMessages = atomicMoves.map { "${slotLabel(it.from)} → ${slotLabel(it.to)}" },
                    warnings = listOf("Phương án điều chỉnh ${atomicMoves.size} tiết, giữ nguyên các ràng buộc."),
                )
            }
        }
        // Runs only when some placement at the target actually clashes with the lessons to insert.
        // When the failure comes from other rules there is nothing at the target to relocate.
        if (selectedBlockers.isNotEmpty()) {
            val relocated = tryRelocateForInsert(project, assignmentId, target, globalDeadline)
            if (relocated != null) return relocated
        }
        // Both searches failed. The direct errors stay first, followed by the explored-state count
        // and rejection reasons from the atomic attempt.
        return direct.copy(errors = direct.errors + alternativeSummary(atomicAttempt))
    }

    /**
     * Runs a full previewInsert and a trial applyInsert for every slot of the week. Each
     * previewInsert sets its own one-second deadline, so the worst case grows with the number of
     * slots. Each accepted slot gets a score (lower ranks first), a label and up to four reasons.
     * The list is sorted by score and tie-breakers, then cut to limit. A limit below 1 still
     * returns one item.
     */
    fun suggestInsertions(
        project: SchoolProject,
        assignmentId: String,
        limit: Int = 5
    ): List<PlacementSuggestion> {
        // An unknown assignment yields an empty list rather than an error.
        val assignment = project.assignments.firstOrNull { it.id == assignmentId } ?: return emptyList()
        // Computed once on the current project and used as the baseline for every slot's beauty
        // delta.
        val beforePenalty = beautyPenalty(project, project.placements)
        val slots = allSlots(project)
        return slots.mapNotNull { slot ->
            val preview = previewInsert(project, assignmentId, slot)
            if (!preview.canApply) return@mapNotNull null
            // Applying the preview gives the exact resulting timetable to score. A preview that
            // throws on apply is dropped like one that cannot apply.
            val after = runCatching { applyInsert(project, preview) }.getOrNull() ?: return@mapNotNull null
            val afterPenalty = beautyPenalty(after, after.placements)
            val beautyDelta = afterPenalty - beforePenalty
            // A day missing from teachingDays gets index -1, which coerceAtLeast turns into 0, the
            // same as the first teaching day.
            val dayOrder = project.schedule.teachingDays.indexOf(slot.dayOfWeek).coerceAtLeast(0)
            // Lower scores rank first: relocations cost most, then beauty change and slot position.
            val moveCost = preview.relocationMoves.size * 420
            val timeCost = dayOrder * 7 + (if (slot.dayOfWeek == 7) 35 else 0) + (slot.period - 1) * 2
            // The beauty gain is clipped at −120, so it can never outweigh the 420 charged per
            // relocation. Example: one relocation (420), teaching-day index 1 (7), day 3, period 3
            // (4), beauty delta −200 clipped to −120 gives 420 − 120 + 11 = 311. A slot needing no
            // moves on the first teaching day, period 1, with delta +5 scores 5.
            val score = moveCost + beautyDelta.coerceAtLeast(-120) + timeCost
            // Reasons are de-duplicated and only the first four are kept, in the order they are
            // added.
            val reasons = buildList {
                if (preview.relocationMoves.isEmpty()) add("Không trùng giáo viên, lớp hoặc phòng")
                else add("Có thể tạo chỗ bằng cách điều chỉnh ${preview.relocationMoves.size} tiết đã xếp")
                add("Vẫn giữ nguyên các ràng buộc cứng")
                if (beautyDelta < 0) add("Giúp giảm khoảng trống của TKB")
                if (preview.relocationMoves.size <= 1) add("Ít ảnh hưởng TKB hiện tại")
                // Looks at the original project, not the result. The reason is added only when no
                // lesson of the same subject, in any class, already sits in that day and session.
                if (project.placements.none { placement ->
                        project.assignments.firstOrNull { it.id == placement.assignmentId }?.subjectId == assignment.subjectId &&
                            placement.dayOfWeek == slot.dayOfWeek && placement.session == slot.session
                    }) add("Phân bố môn học hợp lý hơn trong buổi")
            }.distinct().take(4)
            // No relocation and a score of at most 80 gets the top label. No relocation with a
            // higher score gets the second label. Any relocation gets the third.
            val label = when {
                preview.relocationMoves.isEmpty() && score <= 80 -> "Rất phù hợp"
                preview.relocationMoves.isEmpty() -> "Ưu tiên đẹp"
                else -> "Ít xung đột"
            }
            PlacementSuggestion(
                slot = slot,
                preview = preview,
                score = score,
                label = label,
                reasons = reasons
            )
        }.sortedWith(
            compareBy<PlacementSuggestion> { it.score }
                .thenBy { if (it.preview.relocationMoves.isEmpty()) 0 else 1 }
                .thenBy { project.schedule.teachingDays.indexOf(it.slot.dayOfWeek).coerceAtLeast(0) }
                .thenBy { it.slot.period }
        ).take(limit.coerceAtLeast(1))
    }

    /**
     * Checks inserting every assignment of the combined group at the target without moving
     * anything else. Errors are gathered in a set, so a message raised by several linked
     * assignments appears once. The preview lists all linked assignment ids so that applyInsert
     * adds the whole group together.
     */
    private fun previewInsertDirect(
        project: SchoolProject,
        assignmentId: String,
        target: TimetableSlot
    ): ManualInsertPreview {
        // Unknown assignment: a preview with a single error and no linked ids.
        val assignment = project.assignments.firstOrNull { it.id == assignmentId }
            ?: return ManualInsertPreview(
                assignmentId = assignmentId,
                target = target,
                errors = listOf("Không tìm thấy tiết chưa xếp.")
            )
        val assignments = linkedAssignments(project, assignmentId)
        val conflicts = mutableSetOf<String>()
        // Target errors do not stop the remaining checks, so one preview can report every reason
        // at once.
        conflicts += validateTarget(project, target)
        assignments.forEach { linkedAssignment ->
            val current = project.placements.count { it.assignmentId == linkedAssignment.id }
            // A group member already at its weekly count blocks the whole group, because the group
            // is inserted as one unit.
            if (current >= linkedAssignment.periodsPerWeek) {
                conflicts += "Một lớp trong nhóm ghép đã được xếp đủ ${linkedAssignment.periodsPerWeek} tiết."
            }
        }
        // Lookup table for the assignments of the placements found at the target.
        val assignmentMap = project.assignments.associateBy { it.id }
        val existing = project.placements
            .filter { it.toSlot() == target }
        // For each placement already at the target, a class overlap is always an error, even
        // between combined peers. Teacher and room overlaps are ignored between members of the
        // same combined group.
        existing.forEach { current ->
            val otherAssignment = assignmentMap[current.assignmentId] ?: return@forEach
            assignments.forEach { linkedAssignment ->
                if (otherAssignment.classId == linkedAssignment.classId) {
                    conflicts += "Lớp ${project.classes.firstOrNull { it.id == linkedAssignment.classId }?.code ?: "?"} đã có tiết học tại ${slotLabel(target)}."
                }
                // Teachers shared with a combined peer are expected, because the group is taught
                // together.
                val sharedTeachers = if (areCombinedPeers(project, linkedAssignment.id, otherAssignment.id)) {
                    emptySet()
                } else {
                    linkedAssignment.teacherIds.toSet().intersect(otherAssignment.teacherIds.toSet())
                }
                sharedTeachers.forEach { teacherId ->
                    conflicts += "Giáo viên ${project.teachers.firstOrNull { it.id == teacherId }?.let(Teacher::timetableName) ?: "?"} đang dạy lớp khác tại ${slotLabel(target)}."
                }
                // Rooms are compared after trimming, and a blank room is treated as no room, so
                // lessons without a real room never clash on room.
                if (!areCombinedPeers(project, linkedAssignment.id, otherAssignment.id) &&
                    normalizedRoomId(linkedAssignment.roomId) != null &&
                    normalizedRoomId(linkedAssignment.roomId) == normalizedRoomId(otherAssignment.roomId)
                ) {
                    conflicts += "Phòng chức năng ${project.rooms.firstOrNull { it.id == linkedAssignment.roomId }?.code ?: "?"} đang được sử dụng tại ${slotLabel(target)}."
                }
            }
        }
        // One new row per linked assignment at the target. Their ids come from the LessonPlacement
        // constructor defaults.
        val movingPlacements = assignments.map { linkedAssignment ->
            LessonPlacement(
                assignmentId = linkedAssignment.id,
                dayOfWeek = target.dayOfWeek,
                session = target.session,
                period = target.period
            )
        }
        val proposedPlacements = project.placements + movingPlacements
        // Advanced rules are judged on the whole timetable plus the new rows, but only for the
        // class–subject scopes of the inserted assignments.
        conflicts += validateAdvancedConstraints(project, proposedPlacements, movingPlacements.map { it.assignmentId }.toSet())
        return ManualInsertPreview(
            assignmentId = assignmentId,
            target = target,
            errors = conflicts.toList(),
            linkedAssignmentIds = movingPlacements.map { it.assignmentId }
        )
    }

    // Moves the lessons that block the target slot elsewhere, at most four rounds, then inserts directly.
    private fun tryRelocateForInsert(
        project: SchoolProject,
        assignmentId: String,
        target: TimetableSlot,
        deadlineNanos: Long,
    ): ManualInsertPreview? {
        // working accumulates the applied relocation steps. project stays untouched so net moves
        // can be computed by id at the end.
        var working = project
        repeat(4) {
            // return@repeat only ends the current round. Once the deadline passes or the target is
            // clear, every later round stops at the same check, so no further work is done.
            if (System.nanoTime() >= deadlineNanos) return@repeat
            // Recomputed each round, because the previous relocation may have cleared some
            // blockers or shifted which rows block.
            val blockers = conflictingPlacementIdsAtTarget(working, assignmentId, target)
            if (blockers.isEmpty()) return@repeat
            // Takes the first blocker, in set order, that has a relocation lowering the conflict
            // count. If no blocker has one, the whole attempt returns null.
            val nextStep = blockers
                .asSequence()
                .takeWhile { System.nanoTime() <= deadlineNanos }
                .mapNotNull { blockerId ->
                    findBestRelocation(working, blockerId, assignmentId, target, deadlineNanos)
                }
                .firstOrNull()
                ?: return null
            // Only plain moves are accepted. A step that relaxes rules or sends lessons back to
            // the unscheduled pool is refused rather than hidden inside an insert preview.
            if (!nextStep.canApply ||
                !nextStep.constraintChanges.isEmpty ||
                nextStep.ejectedPlacementIds.isNotEmpty()
            ) return null
            // findBestRelocation only keeps a preview whose apply succeeded on this same working
            // project.
            working = apply(working, nextStep)
        }

        // After four rounds blockers may remain. The insert is offered only when the target holds
        // no conflicting lesson at all.
        if (conflictingPlacementIdsAtTarget(working, assignmentId, target).isNotEmpty()) return null

        val direct = previewInsertDirect(working, assignmentId, target)
        if (!direct.canApply) return null

        // Net moves compare start and end by placement id. A lesson moved away and back over
        // several rounds yields no move. A lesson moved twice yields one move from its original
        // slot to its final slot.
        val oldById = project.placements.associateBy { it.id }
        val newById = working.placements.associateBy { it.id }
        val netMoves = oldById.values.mapNotNull { old ->
            val new = newById[old.id] ?: return@mapNotNull null
            val from = old.toSlot()
            val to = new.toSlot()
            if (from == to) null else PlacementMove(old.id, old.assignmentId, from, to)
        }.sortedWith(compareBy({ it.to.dayOfWeek }, { it.to.session.ordinal }, { it.to.period }))
        // No net change means the relocation achieved nothing, so null lets previewInsert fall
        // back to its direct errors.
        if (netMoves.isEmpty()) return null

        val assignmentsById = project.assignments.associateBy { it.id }
        // One message per move, naming the subject code (a generic word if it is blank) and the
        // teachers' timetable names when any are found.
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

        // The direct preview on the moved project already holds the inserted rows and errors. The
        // net moves and messages are attached so that applyInsert replays the moves before
        // inserting.
        return direct.copy(
            relocationMoves = netMoves,
            changeMessages = dynamicNotes,
            warnings = listOf(
                "Phương án này sẽ thay đổi ${netMoves.size} tiết đã xếp.",
                "Các ràng buộc cứng của giáo viên, lớp, môn và phòng vẫn được giữ nguyên."
            )
        )
    }

    /**
     * Tries every other slot for one blocker, skipping its source and the insert target, nearest
     * first. It keeps the move preview with the lowest score among those that meet four
     * conditions: it applies, it needs no rule change or ejection, it moves at most three
     * placements, and it strictly lowers the number of conflicting placements at the insert
     * target. Trying stops once the deadline passes. Null means no slot qualified.
     */
    private fun findBestRelocation(
        project: SchoolProject,
        blockerId: String,
        insertAssignmentId: String,
        insertTarget: TimetableSlot,
        deadlineNanos: Long,
    ): ManualMovePreview? {
        val blocker = project.placements.firstOrNull { it.id == blockerId } ?: return null
        val source = blocker.toSlot()
        // Baseline count for the strict-improvement test below.
        val originalConflictCount = conflictingPlacementIdsAtTarget(project, insertAssignmentId, insertTarget).size
        var best: ManualMovePreview? = null
        var bestScore = Int.MAX_VALUE

        // Sort key example: source in the morning at period 2, candidate on day 3 in the morning
        // at period 4 gives 3 × 16 + 3 + 2 × 20 + 0 = 91. The same slot in the afternoon gives
        // 111. Each period of distance costs 20, more than one day step of 16.
        allSlots(project)
            .asSequence()
            .filter { isOtherThanSourceAndInsertTarget(source, insertTarget, it) }
            .sortedBy { slot ->
                slot.dayOfWeek * 16 + (slot.period - 1) +
                    abs(slot.period - source.period) * 20 +
                    if (slot.session == source.session) 0 else 20
            }
            .takeWhile { isBeforeDeadline(deadlineNanos, it) }
            .forEach { slot ->
                val preview = previewMoveInternal(project, blockerId, slot, 0)
                if (!preview.canApply || !preview.constraintChanges.isEmpty || preview.ejectedPlacementIds.isNotEmpty()) return@forEach
                if (preview.moves.size > 3) return@forEach
                // apply throws when the preview no longer fits; such a slot is skipped.
                val after = runCatching { apply(project, preview) }.getOrNull() ?: return@forEach
                val afterConflictCount = conflictingPlacementIdsAtTarget(after, insertAssignmentId, insertTarget).size
                // A move that leaves as many conflicts at the insert target is no progress, even
                // if it is valid.
                if (afterConflictCount >= originalConflictCount) return@forEach

                // Fewer moves, nearby periods, the same session and a better-looking timetable score lower.
                val movePenalty = preview.moves.size * 250
                val distancePenalty = abs(slot.period - source.period) * 4
                val sessionPenalty = if (slot.session == source.session) 0 else 20
                val beautyPenalty = (beautyPenalty(after, after.placements) - beautyPenalty(project, project.placements)).coerceAtLeast(-80)
                // Example: 2 moves (500), 3 periods away (12), other session (20), beauty change
                // −150 clipped to −80 gives a score of 452.
                val score = movePenalty + distancePenalty + sessionPenalty + beautyPenalty
                if (score < bestScore) {
                    bestScore = score
                    best = preview
                }
            }
        return best
    }

    /**
     * Returns the ids of placements at the target that clash with any assignment of the insert's
     * combined group. Each is widened to every placement of the clashing lesson's own group in
     * that slot, so a combined group is always reported whole. The linked set keeps discovery
     * order, which tryRelocateForInsert uses as its blocker order.
     */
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
                ids += linkedOccurrencePlacementIds(project, occurrence.assignmentId, target)
            }
        }
        return ids
    }

    /**
     * Lists the week in teachingDays order. Each day gives morning periods 1..morningPeriods, then
     * afternoon periods only when an afternoon session exists. Several callers break ties by this
     * order. Example: days [2, 3] with 5 morning and 4 afternoon periods give 18 slots.
     */
    private fun allSlots(project: SchoolProject): List<TimetableSlot> = buildList {
        project.schedule.teachingDays.forEach { day ->
            for (period in 1..project.schedule.morningPeriods) add(TimetableSlot(day, Session.MORNING, period))
            if (project.schedule.hasAfternoonSession) {
                for (period in 1..project.schedule.afternoonPeriods) add(TimetableSlot(day, Session.AFTERNOON, period))
            }
        }
    }

    /** Penalty for gaps and spread in class and teacher timetables. */
    private fun beautyPenalty(project: SchoolProject, placements: List<LessonPlacement>): Int {
        // Assignment lookup by id, used to resolve each placement's class and teachers.
        val assignmentById = project.assignments.associateBy { it.id }
        var penalty = 0
        // Class fragmentation: empty periods inside each class session's span.
        placements.groupBy { placement -> Triple(assignmentById[placement.assignmentId]?.classId.orEmpty(), placement.dayOfWeek, placement.session) }.values.forEach { daySlots ->
            val periods = daySlots.map { it.period }.distinct().sorted()
            if (periods.size >= 2) {
                // A session with a single distinct period has no span, so it adds no holes.
                // Example: a class with periods 1, 2 and 5 in one session has holes at 3 and 4,
                // adding 2 × 36 = 72.
                val internalHoles = (periods.first()..periods.last()).count { it !in periods }
                penalty += internalHoles * 36
            }
        }
        // Teacher fragmentation: empty periods inside each teacher session's span.
        project.teachers.forEach { teacher ->
            val teacherPlacements = placements.filter { placement ->
                assignmentById[placement.assignmentId]?.teacherIds.orEmpty().contains(teacher.id)
            }
            // Teacher sessions are keyed by day and session only. A teacher's lessons in both
            // sessions of one day are therefore measured separately.
            val teacherSessions = teacherPlacements.groupBy { it.dayOfWeek to it.session }
            teacherSessions.values.forEach { lessons ->
                val periods = lessons.map { it.period }.distinct().sorted()
                if (periods.size >= 2) {
                    val internalHoles = (periods.first()..periods.last()).count { it !in periods }
                    penalty += internalHoles * 28
                }
            }
            // Small penalties for the number of teaching days and sessions.
            penalty += teacherPlacements.map { it.dayOfWeek }.distinct().size * 3
            penalty += teacherSessions.size * 2
        }
        return penalty
    }

    /**
     * Re-checks an insert preview against the project it is applied to. It replays the preview's
     * relocation moves, adds one row per linked assignment at the target, applies any constraint
     * changes in the preview, then validates the result as a whole. A failed check throws
     * IllegalArgumentException, or IllegalStateException for an unknown assignment. Unlike apply,
     * which only rejects integrity issues that are new, this one requires the result to have no
     * integrity issues at all.
     */
    fun applyInsert(project: SchoolProject, preview: ManualInsertPreview): SchoolProject {
        if (!preview.canApply) throw IllegalArgumentException(preview.errors.firstOrNull() ?: "Không thể chèn tiết chưa xếp.")
        if (validateTarget(project, preview.target).isNotEmpty()) throw IllegalArgumentException("Vị trí chèn nằm ngoài lịch học.")
        // Throws when the relocation moves no longer match the current rows, for example after
        // another edit since the preview.
        requireCurrentMoves(project, preview.relocationMoves)
        val assignmentById = project.assignments.associateBy { it.id }
        val insertions = preview.allAssignmentIds.map { assignmentId ->
            val assignment = assignmentById[assignmentId] ?: throw IllegalStateException("Không tìm thấy phân công cần chèn.")
            assignment
        }
        // Weekly counts are checked again because the project may have changed since the preview
        // was built.
        insertions.forEach { assignment ->
            val existing = project.placements.count { it.assignmentId == assignment.id }
            if (existing >= assignment.periodsPerWeek) throw IllegalArgumentException("Một lớp trong nhóm ghép đã được xếp đủ tiết.")
        }
        // Any constraint changes carried by the preview are merged into assignment limits, subject
        // rules and teacher unavailable slots, as apply does.
        val changes = preview.constraintChanges
        val updatedAssignments = project.assignments.map { assignment ->
            changes.assignmentMaxPeriodsPerSession[assignment.id]?.let { assignment.copy(maxPeriodsPerSession = it) } ?: assignment
        }
        val shifted = applyMoves(project.placements, preview.relocationMoves)
        // Every placement is checked, not only the moved ones, so an existing row outside the
        // schedule also blocks the insert.
        val validTarget = shifted.all { project.schedule.allowsSlot(it.dayOfWeek, it.session, it.period) }
        if (!validTarget) throw IllegalArgumentException("Phương án chèn có tiết ngoài lịch học.")
        val inserted = shifted + insertions.map { assignment ->
            LessonPlacement(assignmentId = assignment.id, dayOfWeek = preview.target.dayOfWeek, session = preview.target.session, period = preview.target.period)
        }
        val updatedProject = project.copy(
            subjectSessionRules = mergeSubjectRules(project, changes),
            subjectClassRules = mergeSubjectClassRules(project, changes),
            assignments = updatedAssignments,
            teacherUnavailableSlots = project.teacherUnavailableSlots.filterNot { it.id in changes.removedTeacherUnavailableSlotIds },
            classUnavailableSlots = project.classUnavailableSlots,
            placements = inserted
        )
        // Relocated assignments are validated too, since moving them may break their own rules.
        val affectedIds = (preview.allAssignmentIds + preview.relocationMoves.map { it.assignmentId }).toSet()
        val valid = validateAdvancedConstraints(updatedProject, updatedProject.placements, affectedIds).isEmpty() &&
            BasicTimetableSolver().validatePlacementIntegrity(updatedProject, updatedProject.placements).isEmpty()
        if (!valid) throw IllegalArgumentException("Phương án chèn không còn hợp lệ trên TKB hiện tại.")
        return updatedProject
    }

    /**
     * Public entry for moving a placed lesson. It starts at depth 0 with the full alternative
     * search allowed.
     */
    fun previewMove(project: SchoolProject, sourcePlacementId: String, target: TimetableSlot): ManualMovePreview =
        previewMoveInternal(project, sourcePlacementId, target, 0)

    /**
     * Previews swapping the contents of the source cell and the target cell. It rejects missing,
     * out-of-schedule or fixed sources and invalid targets, then grows the swap set until no moved
     * lesson clashes. If that set hits a fixed lesson, it reports the hit after an optional atomic
     * search. Otherwise, with search allowed, it returns the plain swap when fully valid, else an
     * atomic relocation, else reruns with search off. Calls that get past this stage repair campus
     * travel, eject rows to keep consecutive blocks, and list the rule relaxations needed.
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
        // Moving a lesson onto its own cell returns an empty preview with no errors.
        if (sourceSlot == target) return ManualMovePreview(emptyList(), emptyList())

        val targetValidation = validateTarget(project, target)
        if (targetValidation.isNotEmpty()) {
            // Returns a one-move preview with the target errors, so callers can still show where
            // the lesson would have gone.
            return ManualMovePreview(listOf(PlacementMove(source.id, source.assignmentId, sourceSlot, target)), targetValidation)
        }

        val assignments = project.assignments.associateBy { it.id }
        // Collect once; every group-growing iteration filters this same in-memory list.
        val occupants = project.placements.filter { it.toSlot() == sourceSlot || it.toSlot() == target }
        // Starts with the source lesson's whole combined group at the source cell.
        val selected = linkedOccurrencePlacementIds(project, source.assignmentId, sourceSlot).toMutableSet()
        // If fewer placements sit at the source than the group has assignments, the group is split
        // across cells and the move is refused.
        if (selected.size != linkedAssignments(project, source.assignmentId).size) {
            return ManualMovePreview(emptyList(), listOf("Nhóm ghép tại vị trí nguồn không đồng bộ; hãy kiểm tra dữ liệu nhóm."))
        }
        // Any fixed lesson in the starting group blocks the move before the swap is built.
        val fixedGroup = project.placements.any { it.id in selected && isFixed(project, it.assignmentId, it.toSlot()) }
        if (fixedGroup) {
            return ManualMovePreview(emptyList(), listOf("Nhóm tiết được chọn có tiết đang khóa."))
        }

        // Grow the selection until no moved lesson conflicts with an unselected lesson in its new slot.
        do {
            var changed = false
            // buildMoves sends every selected placement at the source to the target and every
            // selected placement at the target to the source. The preview is therefore always a
            // swap between the two cells.
            val groupMoves = buildMoves(occupants, selected, sourceSlot, target)
            val proposed = applyMoves(project.placements, groupMoves)
            val affectedIds = groupMoves.mapTo(HashSet()) { it.placementId }
            groupMoves.forEach { move ->
                val movedPlacement = proposed.firstOrNull { it.id == move.placementId } ?: return@forEach
                val movedAssignment = assignments[movedPlacement.assignmentId] ?: return@forEach
                proposed.asSequence()
                    .filter { it.id !in affectedIds && it.toSlot() == movedPlacement.toSlot() }
                    .forEach { other ->
                        val otherAssignment = assignments[other.assignmentId] ?: return@forEach
                        // A clash adds the clashing lesson's whole group at that cell, and the
                        // next pass sends that group to the opposite cell. The loop ends because
                        // selected only grows and every id it can gain belongs to one of the two
                        // cells.
                        if (hasPlacementConflict(project, movedAssignment, otherAssignment)) {
                            if (selected.addAll(linkedOccurrencePlacementIds(project, other.assignmentId, other.toSlot()))) {
                                changed = true
                            }
                        }
                    }
            }
        } while (changed)

        val moves = buildMoves(occupants, selected, sourceSlot, target)
        // The starting group was already checked for fixed rows, so a hit here is a lesson pulled
        // in by the growth loop.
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
            // Finds the moved lesson that would land on the fixed lesson's cell and clash with it,
            // so the message can name the shared class, teacher or room.
            val blocker = moves.firstOrNull { other ->
                other.placementId != lockedCollision.placementId && other.to == lockedCollision.from &&
                    fixedAssignment != null &&
                    assignments[other.assignmentId]?.let { movedAssignment -> hasPlacementConflict(project, movedAssignment, fixedAssignment) } == true
            }?.let { move ->
                val movedAssignment = assignments[move.assignmentId]
                if (fixedAssignment != null && movedAssignment != null) resourceConflictDescription(project, movedAssignment, fixedAssignment) else ""
            }.orEmpty()
            var searchDetail = ""
            // Alternative search only runs while alternativeDepth is below MAX_ALTERNATIVE_MOVE_DEPTH.
            if (allowAlternativeSearch && alternativeDepth < MAX_ALTERNATIVE_MOVE_DEPTH) {
                // The atomic search moves only the source group to the target and evicts the
                // blockers, with no two-cell swap. Locked blockers stop it, so the fixed lesson
                // stays where it is. A found preview is returned as is.
                val attempt = tryAtomicRelocation(
                    project,
                    linkedOccurrencePlacementIds(project, source.assignmentId, sourceSlot),
                    target
                )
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

        // Timetable after the plain swap, used for validation and as the starting point of the
        // repair path.
        val proposed = applyMoves(project.placements, moves)
        if (allowAlternativeSearch) {
            val selectedIds = linkedOccurrencePlacementIds(project, source.assignmentId, sourceSlot)
            // Direct details list the placements at the target, outside the selected group, that
            // clash with a selected assignment, described by what they share.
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
            // Full check of the plain swap: clashes in the moved cells plus advanced rules for the
            // moved assignments.
            val completeValidation = validateRemainingConflicts(project, proposed, moves) +
                validateAdvancedConstraints(project, proposed, moves.mapTo(HashSet()) { it.assignmentId })
            // The plain swap is returned only with no errors and a passing
            // isValidAlternativeResult, so it changes nothing beyond its own moves.
            if (completeValidation.isEmpty() && isValidAlternativeResult(project, project.copy(placements = proposed), moves)) {
                return ManualMovePreview(moves, emptyList())
            }
            // With an afternoon session, errors that are only block violations skip the relocation search.
            val blockOnly = project.schedule.hasAfternoonSession && completeValidation.isNotEmpty() &&
                completeValidation.all { "block ×" in it }
            val alternativeAttempt = if (blockOnly) {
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
                // The rerun skips this whole block and ends in the campus repair, ejection and
                // relaxation path. Its preview may therefore carry rule changes or ejections.
                val legacyPreview = previewMoveInternal(
                    project = project,
                    sourcePlacementId = sourcePlacementId,
                    target = target,
                    alternativeDepth = alternativeDepth,
                    searchContext = searchContext,
                    allowAlternativeSearch = false
                )
                if (!legacyPreview.canApply) {
                    // Messages are de-duplicated because the rerun and this level can report the
                    // same conflict.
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
        // The repair never moves the swap's own rows or the source group. It only shifts other
        // lessons that take part in a campus conflict.
        val campusRepair = repairCampusTravel(
            project,
            proposed,
            moves,
            linkedOccurrencePlacementIds(project, source.assignmentId, sourceSlot)
        )
        // Campus moves are merged with the swap moves, so a placement touched by both ends up with
        // one move.
        val finalMoves = if (campusRepair.moves.isEmpty()) moves else mergePlacementMoves(project.placements, moves + campusRepair.moves)
        val postMovePlacements = if (campusRepair.moves.isEmpty()) proposed else campusRepair.placements
        // The source group is protected, so rows ejected for block rules are always other rows of
        // the moved assignments.
        val ejectionPlan = buildConstraintPreservingEjections(
            project,
            postMovePlacements,
            finalMoves,
            linkedOccurrencePlacementIds(project, source.assignmentId, sourceSlot)
        )
        // Ejected rows leave both the placements and the move list, because they go back to the
        // unscheduled pool.
        val retainedPlacements = postMovePlacements.filterNot { it.id in ejectionPlan.ids }
        val retainedMoves = finalMoves.filterNot { it.placementId in ejectionPlan.ids }
        // Assignments of ejected rows count as affected, so their remaining rows are validated
        // too.
        val affected = (
            finalMoves.map(PlacementMove::assignmentId) +
                ejectionPlan.ids.mapNotNull { id -> project.placements.firstOrNull { it.id == id }?.assignmentId }
            ).toSet()
        // Rules are relaxed to fit the retained rows. Validation runs on the relaxed project, so
        // relaxed rules stop producing errors while every other error is reported.
        val generatedChanges = buildConstraintChanges(project, retainedPlacements, retainedMoves)
        val validationProject = projectWithConstraintChanges(project, generatedChanges)
        val warnings = validateRemainingConflicts(validationProject, retainedPlacements, retainedMoves) +
            validateAdvancedConstraints(validationProject, retainedPlacements, affected)
        val hasInvalidSlot = retainedPlacements.any { placement ->
            !project.schedule.allowsSlot(placement.dayOfWeek, placement.session, placement.period)
        }
        val allErrors = buildList {
            addAll(warnings)
            if (hasInvalidSlot) add("Phương án có tiết nằm ngoài cấu hình tuần học.")
            // requireCurrentMoves is used here as a check. Its message becomes an error of the
            // preview instead of a throw.
            runCatching { requireCurrentMoves(project, finalMoves) }.exceptionOrNull()?.message?.let { add(it) }
        }
        // Positional fields: moves, errors, rule changes, ejected ids and ejection messages.
        return ManualMovePreview(
            finalMoves,
            allErrors,
            generatedChanges,
            ejectionPlan.ids,
            ejectionPlan.messages
        )
    }

    /**
     * Builds the note appended to failed previews. It gives the explored-state count, whether the
     * budget ran out (in which case no infeasibility is claimed), up to three rejection reasons,
     * and the diagnostics line.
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

    // Searches for an atomic relocation of the selected lessons to a target slot: the lessons that
    // conflict there are evicted and re-placed within staged disruption limits, and a diagnostic
    // report of the search is built.
    private fun tryAtomicRelocation(
        project: SchoolProject,
        movedLessonIds: Set<String>,
        targetSlot: TimetableSlot,
        preDeadline: Long = System.nanoTime() + MAX_ALTERNATIVE_SEARCH_MILLIS * 1_000_000L,
        movedBySameMove: Set<String> = emptySet(),
    ): AlternativeChainAttempt {
        // A fresh context per call with the given deadline. Its visited set is cleared at every
        // stage, while its explored count runs across stages.
        val searchContext = AlternativeSearchContext(preDeadline)
        val current = project.placements
        val currentById = current.associateBy { it.id }
        val assignmentsById = project.assignments.associateBy { it.id }
        val slotUniverse = allSlots(project)
        val reasons = LinkedHashSet<String>()
        val diagnosticCounters = LinkedHashMap<String, Int>()
        // Ref holders let the recursive search update counters shared with this method. The
        // diagnostics text is built from them at the end.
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
        // Starts at the maximum so the first state reached sets the best pending count.
        bestPendingBlockers.element = Int.MAX_VALUE
        val bestPreparationMoves = Ref.IntRef()
        val cutDepth = Ref.BooleanRef()
        val currentGenerationLimit = Ref.IntRef()
        currentGenerationLimit.element = MAX_ALTERNATIVE_SEARCH_STATES
        val currentRemoveLimit = Ref.IntRef()
        currentRemoveLimit.element = Int.MAX_VALUE
        val stagePreCutBranches = Ref.IntRef()
        val cutTeacherCap = Ref.IntRef()
        // Collects every state key across all stages for the unique-state count.
        // searchContext.visited is the per-stage duplicate filter.
        val visitedStates = HashSet<String>()
        val stageDiagnostics = mutableListOf<String>()

        // Assignments of the same combined lesson group share one key.
        val groupKeys = assignmentsById.keys.associateWith { id ->
            project.combinedGroupForAssignment(id)?.let { "group:${it.id}" } ?: "assignment:$id"
        }

        // Maps every placement id to the ids of all placements of the same group in the same slot.
        val occurrenceIds = buildMap<String, Set<String>> {
            // Every row of current, including any inserted rows, gets an entry.
            // tryAtomicRelocationOccurrence reads this map with getValue, so the ids passed to it
            // must come from current.
            current
                .groupBy { (groupKeys[it.assignmentId] ?: "assignment:${it.assignmentId}") to it.toSlot() }
                .values
                .forEach { rows ->
                    val ids = rows.mapTo(LinkedHashSet()) { it.id }
                    ids.forEach { put(it, ids) }
                }
        }
        // Both caches live for one call. One holds the clash result per assignment pair, the other
        // the static slot domain per group.
        val conflictCache = HashMap<Pair<String, String>, Boolean>()
        val reducedDomainCache = HashMap<Set<String>, List<TimetableSlot>>()
        // Only teachers whose load rule sets maxPeriodsPerSession get a cap here. The others are
        // never pruned on teacher load.
        val teacherSessionCaps = project.teacherLoadRules
            .mapNotNull { rule -> rule.maxPeriodsPerSession?.let { rule.teacherId to it } }
            .toMap()
        // Smallest per-session cap among the assignments of each class and subject.
        val subjectSessionCaps = assignmentsById.values
            .groupBy { it.classId to it.subjectId }
            .mapValues { (_, group) -> group.minOf { project.effectiveMaxPeriodsPerSession(it) } }
        // Class–subject scopes that must not be taught on adjacent days, used by the pruning
        // check.
        val alternateDayKeys = project.subjectClassRules
            .filter { it.alternateDays }
            .mapTo(HashSet()) { it.classId to it.subjectId }

        // With nothing to move, or a moved lesson that is fixed, the call returns at once with
        // zero explored states and no budget flag.
        if (movedLessonIds.isEmpty() || tryAtomicRelocationLocked(currentById, project, movedLessonIds)) {
            return AlternativeChainAttempt(null, 0, false)
        }

        // The moved rows copied onto the target slot, keeping their ids.
        val districtMoved = tryAtomicRelocationAt(currentById, movedLessonIds, targetSlot)
        // Every moved row must pass the static checks for the target alone, before any occupant is
        // considered.
        if (!tryAtomicRelocationAllowed(assignmentsById, project, districtMoved, targetSlot)) {
            return AlternativeChainAttempt(
                null,
                0,
                false,
                listOf("Vị trí đích bị cấm hoặc không khả dụng")
            )
        }

        // Placements at the target that clash with a moved row, widened to their occurrence
        // groups. They become the first pending set.
        val additionalDirectBlockers = current
            .filter { placement ->
                placement.id !in movedLessonIds &&
                        placement.toSlot() == targetSlot &&
                        districtMoved.any { moved ->
                            tryAtomicRelocationConflict(assignmentsById, conflictCache, project, moved, placement)
                        }
            }
            .flatMapTo(LinkedHashSet()) { tryAtomicRelocationOccurrence(occurrenceIds, it.id) }
        // A fixed blocker cannot be evicted, so the search is not started.
        if (tryAtomicRelocationLocked(currentById, project, additionalDirectBlockers)) {
            return AlternativeChainAttempt(null, 0, false, listOf("Xung đột trực tiếp với tiết đã khóa"))
        }

        val baseRemaining = current.filterNot { placement ->
            placement.id in movedLessonIds ||
                    placement.id in additionalDirectBlockers
        }

        // The starting state: every row except the direct blockers, with the moved rows already at
        // the target. The blockers are pending, and the search must re-place them.
        val baseline = baseRemaining + districtMoved
        // Example: a two-lesson group moved from another cell with three blocking rows gives 2 + 3
        // = 5, so the stages allow 5, 6, 7 and then any number of moved or pending rows. In the
        // insert case the virtual rows do not move, so only the blockers count.
        val minimumDisruption = tryAtomicRelocationMovesFor(currentById, baseline).size + additionalDirectBlockers.size
        // Each stage's state cap is compared with searchContext.exploredStates, which is not reset
        // between stages. Caps of 96, 256 and 704 are running totals, and a later stage only gets
        // the difference.
        val stages = listOf(
            minimumDisruption to 96,
            minimumDisruption + 1 to 256,
            minimumDisruption + 2 to 704,
            Int.MAX_VALUE to MAX_ALTERNATIVE_SEARCH_STATES
        )

        var foundAlternative: ManualMovePreview? = null
        for ((removeLimit, generationLimit) in stages) {
            if (System.nanoTime() >= searchContext.deadlineNanos ||
                searchContext.exploredStates >= MAX_ALTERNATIVE_SEARCH_STATES
            ) {
                break
            }
            currentRemoveLimit.element = removeLimit
            currentGenerationLimit.element = minOf(generationLimit, MAX_ALTERNATIVE_SEARCH_STATES)
            // Cleared so that states already seen under a tighter disruption limit can be expanded
            // again with a looser one.
            searchContext.visited.clear()
            val stageStartedAt = searchContext.exploredStates

            // Arguments include rows = baseline, pending = direct blockers, pinned = the moved
            // lessons (also passed as the selected ids), inserted ids = movedBySameMove and depth
            // 0.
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
            if (foundAlternative != null) break
        }

        // The smallest pending count reached on any branch. If no state was reached it falls back
        // to the initial blocker count.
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
        // Writes the diagnostics line to standard error on every call, found or not.
        System.err.println("TuanTKB manual search: $diagnostics")

        // The budget counts as exhausted when a depth cut happened, the state cap was reached or
        // the deadline passed. Only then is a miss reported as inconclusive.
        return AlternativeChainAttempt(
            foundAlternative,
            searchContext.exploredStates,
            cutDepth.element || searchContext.exploredStates >= MAX_ALTERNATIVE_SEARCH_STATES ||
                    System.nanoTime() >= searchContext.deadlineNanos,
            reasons.toList(),
            diagnostics,
        )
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
        if (fixedSourceMoves.isEmpty()) return AlternativeChainAttempt(null, 0, false)
        val blockers = fixedSourceMoves
            .flatMap { fixed ->
                val fixedAssignment = assignments[fixed.assignmentId] ?: return@flatMap emptyList()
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

        val state = searchContext ?: AlternativeSearchContext()
        for (blocker in blockers.sortedWith(
            compareBy<PlacementMove> { blocker ->
                movesRequiredToFreeSlot(blocker, target)
            }.thenBy(::sortDay)
                .thenBy(::sortSession)
                .thenBy(::sortPeriod)
        )) {
            if (state.exploredStates >= MAX_ALTERNATIVE_STATES ||
                System.nanoTime() >= state.deadlineNanos
            ) break

            val blockingPlacement = project.placements.firstOrNull {
                it.id == blocker.placementId
            } ?: continue
            val alternatives = allSlots(project)
                .asSequence()
                .filter { slot -> isNotBlockerOrTarget(blockingPlacement, target, slot) }
                .sortedBy { slot -> alternativeSlotScore(project, blockingPlacement, slot) }

            for (alternative in alternatives) {
                if (state.exploredStates >= MAX_ALTERNATIVE_STATES ||
                    System.nanoTime() >= state.deadlineNanos
                ) break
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
                if (!state.visited.add(stateKey)) continue
                state.exploredStates += 1

                val blockerPreview = previewMoveInternal(
                    project = project,
                    sourcePlacementId = blockingPlacement.id,
                    target = alternative,
                    alternativeDepth = alternativeDepth + 1,
                    searchContext = state,
                    allowAlternativeSearch = false
                )
                if (!blockerPreview.canApply ||
                    !blockerPreview.constraintChanges.isEmpty ||
                    blockerPreview.ejectedPlacementIds.isNotEmpty()
                ) continue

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
                    !targetPreview.constraintChanges.isEmpty ||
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
        return AlternativeChainAttempt(
            null,
            state.exploredStates,
            state.exploredStates >= MAX_ALTERNATIVE_STATES ||
                System.nanoTime() >= state.deadlineNanos
        )
    }

    /**
     * Distance of a candidate slot from a placement's current slot: 20 per teaching-day index, 2
     * per period and 8 for the other session. Example: next teaching day, 2 periods apart, same
     * session gives 24. A day missing from teachingDays has index −1, and the distance is computed
     * from that value.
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
     * Canonical text of every placement sorted by id (id, assignment, day, session, period). Two
     * states with the same rows give the same text whatever the list order. The atomic search uses
     * it in its visited-state key, so the key length grows with the timetable size.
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

    // Checks that the updated project is exactly the original with the given moves applied,
    // and that the result breaks no rule that the original did not already break.
    private fun isValidAlternativeResult(
        original: SchoolProject,
        updated: SchoolProject,
        moves: List<PlacementMove>
    ): Boolean {
        // An empty move list is rejected, so a result that changes nothing never counts as an
        // alternative.
        if (moves.isEmpty() || original.placements.size != updated.placements.size) return false
        val originalById = original.placements.associateBy { it.id }
        val updatedById = updated.placements.associateBy { it.id }
        // Both sides must hold the same placement ids, and the updated list must have no duplicate
        // id.
        if (originalById.keys != updatedById.keys || updatedById.size != updated.placements.size) return false
        // The updated rows must equal the original rows with exactly these moves applied, nothing
        // more.
        if (applyMoves(original.placements, moves).associateBy { it.id } != updatedById) return false
        if (updated.placements.any { !original.schedule.allowsSlot(it.dayOfWeek, it.session, it.period) }) return false
        // No row may change its assignment, and the assignment list must keep the same ids.
        if (updated.placements.any { originalById[it.id]?.assignmentId != it.assignmentId }) return false
        if (original.assignments.mapTo(HashSet()) { it.id } != updated.assignments.mapTo(HashSet()) { it.id }) return false
        // Every assignment must keep its lesson count and stay within its weekly periods.
        if (original.assignments.any { assignment ->
                original.placements.count { it.assignmentId == assignment.id } !=
                    updated.placements.count { it.assignmentId == assignment.id } ||
                    updated.placements.count { it.assignmentId == assignment.id } > assignment.periodsPerWeek
            }
        ) return false
        // Every fixed lesson must still be present at its fixed slot.
        if (original.fixedPlacements.any { fixed ->
                updated.placements.none {
                    it.assignmentId == fixed.assignmentId &&
                        it.dayOfWeek == fixed.dayOfWeek &&
                        it.session == fixed.session &&
                        it.period == fixed.period
                }
            }
        ) return false
        // Fixed rows are also checked by id: a row sitting on a fixed slot must keep that slot.
        if (original.placements.any { row ->
                isFixed(original, row.assignmentId, row.toSlot()) && updatedById[row.id]?.toSlot() != row.toSlot()
            }
        ) return false
        val affected = moves.mapTo(HashSet()) { it.assignmentId }
        // Linked occurrences of a moved lesson must all land on the move's target slot.
        if (moves.any { move ->
                linkedOccurrencePlacementIds(original, move.assignmentId, move.from).any { id ->
                    updatedById[id]?.toSlot() != move.to
                }
            }
        ) return false
        if (validateRemainingConflicts(original, updated.placements, moves).isNotEmpty()) return false
        if (validateAdvancedConstraints(original, updated.placements, affected).isNotEmpty()) return false
        val integrity = BasicTimetableSolver()
        // Integrity issues are compared by their detail text. Issues already present in the
        // original are tolerated, and any new detail fails the result.
        val oldIssues = integrity.validatePlacementIntegrity(original, original.placements).mapTo(HashSet()) { it.detail }
        if (integrity.validatePlacementIntegrity(updated, updated.placements).any { it.detail !in oldIssues }) return false
        return true
    }

    /**
     * Applies a move preview to the project it was built for. It re-checks that each move still
     * matches the current rows and touches no fixed lesson, and it refuses to eject a fixed lesson
     * or part of a combined group. It then applies the moves, drops ejected rows, merges rule
     * changes, and re-validates conflicts, advanced rules and new integrity issues. Every failure
     * throws IllegalArgumentException. The input project is never written to; a new copy is built.
     */
    fun apply(project: SchoolProject, preview: ManualMovePreview): SchoolProject {
        if (!preview.canApply) throw IllegalArgumentException("Phương án đổi tiết chưa hợp lệ.")
        requireCurrentMoves(project, preview.moves)
        val ejectedIds = preview.ejectedPlacementIds
        if (project.placements.any { it.id in ejectedIds && isFixed(project, it.assignmentId, it.toSlot()) }) {
            throw IllegalArgumentException("Không thể đưa tiết khóa về Chưa xếp.")
        }
        // Ejecting one placement of a combined occurrence while keeping its peers would split the
        // group, so the preview is refused.
        val linkedEjection = project.placements.filter { it.id in ejectedIds }.any { placement ->
            linkedOccurrencePlacementIds(project, placement.assignmentId, placement.toSlot()).any { it !in ejectedIds }
        }
        if (linkedEjection) throw IllegalArgumentException("Không thể đưa một phần nhóm ghép về Chưa xếp.")
        val movedPlacements = applyMoves(project.placements, preview.moves)
            .filterNot { it.id in ejectedIds }
        if (movedPlacements.any { placement ->
                !project.schedule.allowsSlot(placement.dayOfWeek, placement.session, placement.period)
            }) throw IllegalArgumentException("Phương án đổi tiết có tiết ngoài lịch học.")

        val changes = preview.constraintChanges
        val updatedProject = project.copy(
            assignments = project.assignments.map { assignment ->
                val updatedLimit = changes.assignmentMaxPeriodsPerSession[assignment.id]
                if (updatedLimit == null) assignment else assignment.copy(maxPeriodsPerSession = updatedLimit)
            },
            teacherUnavailableSlots = project.teacherUnavailableSlots.filterNot { it.id in changes.removedTeacherUnavailableSlotIds },
            classUnavailableSlots = project.classUnavailableSlots,
            subjectClassRules = mergeSubjectClassRules(project, changes),
            subjectSessionRules = mergeSubjectRules(project, changes),
            placements = movedPlacements,
        )
        // Moves of placements sent back to "Chưa xếp" are left out of the conflict check.
        val allowedMoves = preview.moves.filterNot { it.placementId in ejectedIds }
        // Assignments of ejected rows count as affected, so their remaining rows are rechecked
        // against the relaxed rules.
        val affectedAssignments = preview.moves.map { it.assignmentId }.toSet() +
            project.placements.filter { it.id in ejectedIds }.map { it.assignmentId }.toSet()
        if (validateRemainingConflicts(updatedProject, movedPlacements, allowedMoves).isNotEmpty() ||
            validateAdvancedConstraints(updatedProject, movedPlacements, affectedAssignments).isNotEmpty()
        ) {
            throw IllegalArgumentException("Phương án không còn hợp lệ trên TKB hiện tại.")
        }

        // Only integrity issues that were not already present before the edit block it.
        val integrityValidator = BasicTimetableSolver()
        val baseline = integrityValidator.validatePlacementIntegrity(project, project.placements)
            .map { it.detail }.toHashSet()
        val afterEdit = integrityValidator.validatePlacementIntegrity(updatedProject, movedPlacements)
        if (afterEdit.any { it.detail !in baseline }) {
            throw IllegalArgumentException("Phương án phát sinh lỗi toàn vẹn TKB.")
        }

        return updatedProject
    }

    /**
     * Guards that a preview still matches the project. No placement may appear in two moves. Each
     * move's placement must exist with the same assignment at the move's from slot, and it must
     * not be fixed. Every linked occurrence at a move's source needs a move to the same
     * destination. Failures throw IllegalArgumentException, which previewMoveInternal turns into
     * an error message.
     */
    private fun requireCurrentMoves(project: SchoolProject, moves: List<PlacementMove>) {
        val byId = project.placements.associateBy { it.id }
        if (moves.map { it.placementId }.distinct().size != moves.size) {
            throw IllegalArgumentException("Phương án có tiết trùng.")
        }
        if (moves.any { move ->
                val current = byId[move.placementId]
                current == null || current.assignmentId != move.assignmentId || current.toSlot() != move.from ||
                    isFixed(project, move.assignmentId, move.from)
            }) throw IllegalArgumentException("TKB đã thay đổi hoặc có tiết khóa; hãy xem trước lại.")
        val moveById = moves.associateBy { it.placementId }
        if (moves.any { move ->
                linkedOccurrencePlacementIds(project, move.assignmentId, move.from).any {
                    // An occurrence without a move gives null here, which also fails the check.
                    moveById[it]?.to != move.to
                }
            }) throw IllegalArgumentException("Phương án không di chuyển đồng bộ nhóm ghép.")
    }

    // Makes up to four single-placement moves that remove campus travel conflicts,
    // never touching placements that were already moved or are protected.
    private fun repairCampusTravel(
        project: SchoolProject,
        proposed: List<LessonPlacement>,
        baseMoves: List<PlacementMove>,
        protectedPlacementIds: Set<String>
    ): CampusRepairPlan {
        // With a single campus there is no travel to repair, so the placements come back
        // unchanged.
        if (!project.school.multipleCampuses) return CampusRepairPlan(proposed, emptyList())
        val assignments = project.assignments.associateBy { it.id }
        val baseMovedPlacementIds = baseMoves.mapTo(HashSet()) { it.placementId }
        val repairedMoves = linkedMapOf<String, PlacementMove>()
        var current = proposed
        repeat(4) {
            // Rows moved by the base swap, protected rows and rows already repaired are never
            // candidates, so each row moves at most once.
            val candidatePlacementIds = campusConflictPlacementIds(project, current)
                .filter { placementId ->
                    placementId !in baseMovedPlacementIds &&
                        placementId !in protectedPlacementIds &&
                        placementId !in repairedMoves
                }
            // No candidates left, so the repairs made so far are returned. This also covers
            // conflicts that involve only excluded rows.
            if (candidatePlacementIds.isEmpty()) return CampusRepairPlan(current, repairedMoves.values.toList())
            val best = candidatePlacementIds.asSequence()
                .mapNotNull { placementId ->
                    val placement = current.firstOrNull { it.id == placementId } ?: return@mapNotNull null
                    val assignment = assignments[placement.assignmentId] ?: return@mapNotNull null
                    val original = placement.toSlot()
                    // For one candidate, every slot it may legally move to is tried, and the one
                    // leaving the fewest campus conflicts wins. Ties keep the first in day,
                    // morning-then-afternoon and period order.
                    project.schedule.teachingDays.asSequence().flatMap { day ->
                        sequenceOf(Session.MORNING, Session.AFTERNOON).asSequence().flatMap { session ->
                            val periodLimit = if (session == Session.MORNING) {
                                project.schedule.morningPeriods
                            } else if (project.schedule.hasAfternoonSession) {
                                project.schedule.afternoonPeriods
                            } else {
                                // Without an afternoon session the limit is 0, so the afternoon
                                // range is empty.
                                0
                            }
                            (1..periodLimit).asSequence().mapNotNull { period ->
                                val target = TimetableSlot(day, session, period)
                                // The legality check uses the current rows, so earlier repair
                                // moves in this plan are taken into account.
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
            // Across candidates the winner leaves the fewest conflicts, then moves the shortest
            // distance in repairSlotScore terms, then has the smaller placement id, then the
            // earlier target.
            repairedMoves[best.first.placementId] = best.first
            current = best.second
        }
        return CampusRepairPlan(current, repairedMoves.values.toList())
    }

    /**
     * Checks every pair of placements in the same day and session with campusPairAllowed, passing
     * the earlier row as the previous one. Both ids of a disallowed pair are returned. The
     * pairwise loop takes quadratic time in the number of placements.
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
                if (!project.campusPairAllowed(currentAssignment,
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

    /**
     * Checks one placement moving to a slot. The slot must be a teaching day with the period in
     * range for its session. Class, teacher and room unavailable slots and the shift-split session
     * rules must allow it. No other placement already at the target may share a resource with it.
     * Per-session caps and other advanced rules are not checked here.
     */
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
        // With a split session and no reserved session, only the split session is allowed.
        // shiftSplitFallbackBlocked is given the passed placements, which are an empty list when
        // called from tryAtomicRelocationAllowed.
        val splitSession = project.shiftSplitSessionFor(assignment)
        if (splitSession != null &&
            project.shiftSplitReservedSessionFor(assignment) == null &&
            splitSession != target.session
        ) {
            return false
        }
        if (project.shiftSplitFallbackBlocked(assignment,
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
        val assignments = project.assignments.associateBy { it.id }
        // A neighbour with an unknown assignment counts as a clash. hasResourceConflict is used,
        // so members of the same combined group also count as clashing here.
        return placements
            .filter { it.id != placement.id && it.toSlot() == target }
            .none { other -> assignments[other.assignmentId]?.let { hasResourceConflict(assignment, it) } ?: true }
    }

    /**
     * Orders slots by day index, session and period. Example: third teaching day (index 2),
     * afternoon, period 3 gives 2 × 100 + 10 + 3 = 213.
     */
    private fun repairSlotScore(project: SchoolProject, slot: TimetableSlot): Int {
        // Days outside the teaching week sort after every teaching day.
        val dayIndex = project.schedule.teachingDays.indexOf(slot.dayOfWeek).takeIf { it >= 0 } ?: (Int.MAX_VALUE / 4)
        val sessionIndex = if (slot.session == Session.MORNING) 0 else 1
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
            // Example: P moves X→Y and then Y→Z, giving one move X→Z that keeps the first from
            // slot. P moving X→Y and then Y→X ends where it started and is dropped. Order follows
            // each placement's first move.
            byId[move.placementId] = old?.copy(to = move.to) ?: move
        }
        return byId.values.filter { move ->
            original.firstOrNull { it.id == move.placementId }?.toSlot() != move.to
        }
    }

    /**
     * For every moved assignment that would lose required consecutive blocks, picks rows
     * to send back to the unscheduled pool and reports them in a message.
     */
    private fun buildConstraintPreservingEjections(
        project: SchoolProject,
        proposed: List<LessonPlacement>,
        moves: List<PlacementMove>,
        protectedPlacementIds: Set<String>,
    ): ConstraintPreservingEjectionPlan {
        val assignments = project.assignments.associateBy { it.id }
        val movedIds = moves.mapTo(HashSet()) { it.placementId }
        val ejected = linkedSetOf<String>()
        val messages = linkedSetOf<String>()

        moves.map { it.assignmentId }.distinct().forEach { assignmentId ->
            val assignment = assignments[assignmentId] ?: return@forEach
            val rule = project.subjectConsecutiveRule(assignment.subjectId, assignment.classId)
            // blockLength is forced into 2..3, and the required count cannot exceed the number of
            // blocks that fit in the weekly periods. Example: 5 periods per week, length 2 and 3
            // required blocks are capped at 5 / 2 = 2.
            val blockLength = rule.blockLength.coerceIn(2, 3)
            val requiredBlocks = rule.doublePeriodsPerWeek.coerceIn(0, assignment.periodsPerWeek / blockLength)
            if (requiredBlocks <= 0) return@forEach
            val assignmentRows = proposed.filter {
                it.assignmentId == assignment.id && it.id !in ejected
            }
            // Only assignments with every weekly period placed are checked. Partly scheduled ones
            // are left alone.
            if (assignmentRows.size < assignment.periodsPerWeek) return@forEach
            val before = consecutiveBlockInfo(assignmentRows, blockLength)
            val missingBlocks = (requiredBlocks - before.first).coerceAtLeast(0)
            if (missingBlocks <= 0) return@forEach
            // Example: 2 required blocks, 1 present and length 2 give 2 rows to eject.
            val neededTiets = missingBlocks * blockLength
            // Moved rows first, then rows outside existing blocks, then by slot order.
            val candidates = assignmentRows
                .filter { it.id !in protectedPlacementIds }
                .filterNot { isFixed(project, it.assignmentId, it.toSlot()) }
                .sortedWith(
                    compareByDescending<LessonPlacement> { it.id in movedIds }
                        .thenBy { placement -> before.second.contains(placement.id) }
                        .thenBy { it.dayOfWeek }
                        .thenBy { it.session.ordinal }
                        .thenBy { it.period },
                )
            // With too few unprotected, unfixed rows, nothing is ejected for this assignment, and
            // the block rule is left to validation to report.
            if (candidates.size < neededTiets) return@forEach
            val selected = candidates.take(neededTiets)
            // The ejected set grows across assignments. Rows already chosen are excluded from
            // later assignments' row lists.
            ejected.addAll(selected.map { it.id })
            val subjectCode = project.subjects.firstOrNull { it.id == assignment.subjectId }?.code ?: "?"
            val classCode = project.classes.firstOrNull { it.id == assignment.classId }?.code ?: "?"
            val slotText = selected.joinToString(", ") { slotLabelOf(it) }
            messages += "Tạm đưa $neededTiets tiết $subjectCode lớp $classCode ($slotText) về Chưa xếp để giữ yêu cầu $requiredBlocks block × $blockLength tiết liền; bấm Xếp lại để TuanTKB ghép block lại."
        }
        return ConstraintPreservingEjectionPlan(ejected, messages.toList())
    }

    /**
     * Counts non-overlapping runs of blockLength consecutive periods per day and session, greedily
     * from the earliest period, and returns the count with the ids of the rows used. Example with
     * length 2 and periods 1, 2, 3 and 5: periods 1–2 form a block, then 3 needs 4 and fails, so
     * the count is 1 and the rows at 1 and 2 are used.
     */
    private fun consecutiveBlockInfo(
        placements: List<LessonPlacement>,
        blockLength: Int,
    ): Pair<Int, Set<String>> {
        var count = 0
        val used = linkedSetOf<String>()
        placements.groupBy { it.dayOfWeek to it.session }.values.forEach { daySession ->
            val byPeriod = daySession.associateBy { it.period }
            val periods = byPeriod.keys.sorted()
            var index = 0
            while (index <= periods.size - blockLength) {
                val first = periods[index]
                val block = (0 until blockLength).mapNotNull { offset -> byPeriod[first + offset] }
                if (block.size == blockLength) {
                    count++
                    used += block.map { it.id }
                    index += blockLength
                } else {
                    index++
                }
            }
        }
        return count to used
    }

    /**
     * A slot is fixed for an assignment when a fixed placement names that assignment and that
     * slot. Placement ids are not compared, so any row of that assignment in that slot counts as
     * fixed.
     */
    private fun isFixed(project: SchoolProject, assignmentId: String, slot: TimetableSlot): Boolean =
        project.fixedPlacements.any {
            it.assignmentId == assignmentId &&
                it.dayOfWeek == slot.dayOfWeek &&
                it.session == slot.session &&
                it.period == slot.period
        }

    /**
     * Returns messages rather than throwing. One message covers a day outside teachingDays,
     * another a period outside 1..limit. Without an afternoon session the limit is 0, so every
     * afternoon period fails.
     */
    private fun validateTarget(project: SchoolProject, target: TimetableSlot): List<String> = buildList {
        if (target.dayOfWeek !in project.schedule.teachingDays) {
            add("${slotLabel(target)} không thuộc các ngày học đã khai báo.")
        }
        val maxPeriod = when (target.session) {
            Session.MORNING -> project.schedule.morningPeriods
            Session.AFTERNOON -> if (project.schedule.hasAfternoonSession) project.schedule.afternoonPeriods else 0
        }
        if (target.period !in 1..maxPeriod) {
            add("${slotLabel(target)} nằm ngoài cấu hình tuần học.")
        }
    }

    /**
     * Turns the selected ids into swap moves between the two cells. Rows at the source go to the
     * target and all other selected rows go to the source. Only rows in the passed list are used,
     * so the caller passes every row of both cells. Moves are sorted by from and to slot for a
     * stable order.
     */
    private fun buildMoves(
        placements: List<LessonPlacement>,
        selectedIds: Set<String>,
        source: TimetableSlot,
        target: TimetableSlot,
    ): List<PlacementMove> =
        placements
            .filter { it.id in selectedIds }
            .map { placement ->
                val from = placement.toSlot()
                PlacementMove(
                    placementId = placement.id,
                    assignmentId = placement.assignmentId,
                    from = from,
                    to = if (from == source) target else source,
                )
            }
            .sortedWith(compareBy<PlacementMove>({ it.from.sortKey() }, { it.from.period }, { it.to.sortKey() }, { it.to.period }))

    /**
     * Returns a new list in the same order, with moved rows relocated by placement id. Rows
     * without a move and moves with unknown ids have no effect.
     */
    private fun applyMoves(
        current: List<LessonPlacement>,
        moves: List<PlacementMove>,
    ): List<LessonPlacement> {
        val moveById = moves.associateBy { it.placementId }
        return current.map { placement ->
            val move = moveById[placement.id] ?: return@map placement
            placement.copy(
                dayOfWeek = move.to.dayOfWeek,
                session = move.to.session,
                period = move.to.period,
            )
        }
    }

    /**
     * Compares each moved row with every other row now in the same slot and reports any clash of
     * class, teacher or room not exempted for combined peers. Only moved rows are checked, so a
     * clash between two unmoved rows never appears here. Messages are de-duplicated in order.
     */
    private fun validateRemainingConflicts(
        project: SchoolProject,
        proposed: List<LessonPlacement>,
        moves: List<PlacementMove>,
    ): List<String> {
        val assignments = project.assignments.associateBy { it.id }
        val problems = linkedSetOf<String>()
        moves.forEach { move ->
            val moved = proposed.firstOrNull { it.id == move.placementId } ?: return@forEach
            val assignment = assignments[moved.assignmentId] ?: return@forEach
            proposed
                .asSequence()
                .filter { other -> conflictsWith(moved, other) }
                .forEach { other ->
                    val otherAssignment = assignments[other.assignmentId] ?: return@forEach
                    if (hasPlacementConflict(project, assignment, otherAssignment)) {
                        val resource = resourceConflictDescription(project, assignment, otherAssignment)
                        problems += "Chưa thể tự xử lý hết xung đột tại ${slotLabel(moved.toSlot())}${if (resource.isBlank()) "" else ": $resource"}."
                    }
                }
        }
        return problems.toList()
    }

    /**
     * Collects the messages of the advanced scheduling rules broken by [proposed]
     * for the assignments listed in [affectedAssignmentIds].
     */
    internal fun validateAdvancedConstraints(
        project: SchoolProject,
        proposed: List<LessonPlacement>,
        affectedAssignmentIds: Set<String>
    ): List<String> {
        // With no affected assignments the campus check is skipped as well.
        if (affectedAssignmentIds.isEmpty()) return emptyList()
        val assignmentsById = project.assignments.associateBy { it.id }
        val affectedAssignments = affectedAssignmentIds.mapNotNull(assignmentsById::get)
        val errors = linkedSetOf<String>()
        // Campus errors are collected for the whole proposed list, not only for the affected
        // assignments.
        errors += project.campusPlacementErrors(proposed)

        // Each affected assignment's rows are gathered from every assignment of the same class and
        // subject, so the rules below are judged per class–subject scope.
        affectedAssignments.forEach { affected ->
            val affectedPlacements = proposed.filter { placement ->
                val assignment = assignmentsById[placement.assignmentId]
                assignment?.classId == affected.classId && assignment.subjectId == affected.subjectId
            }
            val classRule = project.subjectClassRule(affected.subjectId, affected.classId)
            val subjectCode = validateAdvancedConstraintsSubjectCode(project, affected.subjectId)
            val classCode = validateAdvancedConstraintsClassCode(project, affected.classId)

            affectedPlacements.forEach { placement ->
                val assignment = assignmentsById[placement.assignmentId] ?: affected
                val slot = placement.toSlot()
                if (project.classUnavailableSlots.any {
                        it.classId == affected.classId &&
                            it.dayOfWeek == placement.dayOfWeek &&
                            it.session == placement.session &&
                            it.period == placement.period
                    }
                ) {
                    errors += "Lớp $classCode nghỉ tại ${slotLabel(slot)}."
                }
                assignment.teacherIds.forEach { teacherId ->
                    val blocked = project.teacherUnavailableSlots.any {
                        it.teacherId == teacherId &&
                            it.dayOfWeek == placement.dayOfWeek &&
                            it.session == placement.session &&
                            it.period == placement.period
                    }
                    if (blocked) {
                        val teacherName = project.teachers.firstOrNull { it.id == teacherId }?.timetableName ?: "?"
                        errors += "GV $teacherName không dạy tại ${slotLabel(slot)}."
                    }
                }
                assignment.roomId?.takeIf(String::isNotBlank)?.let { roomId ->
                    val blocked = project.roomUnavailableSlots.any {
                        it.roomId == roomId &&
                            it.dayOfWeek == placement.dayOfWeek &&
                            it.session == placement.session &&
                            it.period == placement.period
                    }
                    if (blocked) {
                        val roomCode = project.rooms.firstOrNull { it.id == roomId }?.code ?: "?"
                        errors += "Phòng chức năng $roomCode không sử dụng tại ${slotLabel(slot)}."
                    }
                }
                if (project.subjectUnavailableAt(assignment, placement.dayOfWeek, placement.session, placement.period)) {
                    errors += "$subjectCode · $classCode không được xếp tại ${slotLabel(slot)}."
                }
                // Shift-split rules use the affected assignment. Without a reserved session, every
                // row outside the preferred session is an error. With one, a row in the other
                // session fails only when shiftSplitFallbackBlocked says so.
                val preferredSession = project.shiftSplitSessionFor(affected)
                if (preferredSession != null) {
                    val reserved = project.shiftSplitReservedSessionFor(affected)
                    if (reserved == null && placement.session != preferredSession) {
                        val preferredName = if (preferredSession == Session.MORNING) "buổi sáng" else "buổi chiều"
                        errors += "$subjectCode · lớp $classCode phải ở $preferredName theo cấu hình chia ca."
                    } else if (placement.session != preferredSession && project.shiftSplitFallbackBlocked(affected,
                            placement.dayOfWeek,
                            placement.session,
                            affectedPlacements
                        )
                    ) {
                        val preferredName = if (preferredSession == Session.MORNING) "buổi sáng" else "buổi chiều"
                        errors += "$subjectCode · lớp $classCode đang tràn ca vì ca ưu tiên là $preferredName; ngày ${placement.dayOfWeek} đã có môn lệch ca cố định ở ca này nên không thể chèn thêm. Hãy chọn ngày khác hoặc chạy xếp lại."
                    }
                }
                classRule.sessionMode?.let { mode ->
                    val invalid = when (mode) {
                        SubjectSessionMode.MORNING_ONLY -> placement.session != Session.MORNING
                        SubjectSessionMode.AFTERNOON_ONLY -> placement.session != Session.AFTERNOON
                        SubjectSessionMode.FIXED -> true
                        SubjectSessionMode.BOTH -> false
                    }
                    if (invalid) {
                        errors += "$subjectCode · $classCode đang có ràng buộc ca học riêng; vị trí ${slotLabel(placement.toSlot())} không hợp lệ."
                    }
                }
            }

            // The subject-wide session rule applies only when the class rule leaves the session
            // mode unset. Example for FIXED with 2 morning and 1 afternoon period out of 3 weekly:
            // 1 morning row and nothing else passes while incomplete, 3 morning rows fail (3 > 2),
            // and 1 morning with 2 afternoon rows fails (2 > 1).
            if (classRule.sessionMode == null) {
                val globalRule = project.effectiveSubjectSessionRule(affected)
                when (globalRule.mode) {
                    SubjectSessionMode.MORNING_ONLY -> if (affectedPlacements.any { it.session != Session.MORNING }) {
                        errors += "$subjectCode · $classCode chỉ được học buổi sáng."
                    }
                    SubjectSessionMode.AFTERNOON_ONLY -> if (affectedPlacements.any { it.session != Session.AFTERNOON }) {
                        errors += "$subjectCode · $classCode chỉ được học buổi chiều."
                    }
                    SubjectSessionMode.FIXED -> {
                        val morning = affectedPlacements.count { it.session == Session.MORNING }
                        val afternoon = affectedPlacements.count { it.session == Session.AFTERNOON }
                        if (morning > globalRule.morningPeriods ||
                            afternoon > globalRule.afternoonPeriods ||
                            (
                                affectedPlacements.size == affected.periodsPerWeek &&
                                    (
                                        morning != globalRule.morningPeriods ||
                                            afternoon != globalRule.afternoonPeriods
                                    )
                            )
                        ) {
                            errors += "$subjectCode · $classCode phải giữ đúng phân bổ ${globalRule.morningPeriods} tiết sáng / ${globalRule.afternoonPeriods} tiết chiều."
                        }
                    }
                    SubjectSessionMode.BOTH -> Unit
                }
            }
            // Without a class-level cap, the affected assignment's own limit applies, counted as
            // rows per day and session.
            if (classRule.maxPeriodsPerSession == null) {
                val maxInSession = affectedPlacements.groupingBy { it.dayOfWeek to it.session }
                    .eachCount().values.maxOrNull() ?: 0
                if (maxInSession > affected.maxPeriodsPerSession) {
                    errors += "$subjectCode · $classCode chỉ cho tối đa ${affected.maxPeriodsPerSession} tiết trong một buổi."
                }
            }
            classRule.maxPeriodsPerSession?.let { maxInSession ->
                val bySession = affectedPlacements.groupingBy { it.dayOfWeek to it.session }.eachCount()
                val actual = bySession.values.maxOrNull() ?: 0
                if (actual > maxInSession) {
                    errors += "$subjectCode · $classCode chỉ cho tối đa $maxInSession tiết trong một buổi."
                }
            }
            classRule.maxMorningPeriodsPerWeek?.let { maxMorning ->
                val actual = affectedPlacements.count { it.session == Session.MORNING }
                if (actual > maxMorning) errors += "$subjectCode · $classCode chỉ cho tối đa $maxMorning tiết buổi sáng/tuần."
            }
            classRule.maxAfternoonPeriodsPerWeek?.let { maxAfternoon ->
                val actual = affectedPlacements.count { it.session == Session.AFTERNOON }
                if (actual > maxAfternoon) errors += "$subjectCode · $classCode chỉ cho tối đa $maxAfternoon tiết buổi chiều/tuần."
            }
            // Example: days 2, 4 and 5 contain the adjacent pair 4 and 5, which is an error. Days
            // 2, 4 and 6 pass.
            if (classRule.alternateDays) {
                val days = affectedPlacements.map { it.dayOfWeek }.distinct().sorted()
                val adjacent = days.zipWithNext().any { (left, right) -> right - left == 1 }
                if (adjacent) errors += "$subjectCode · $classCode phải học cách ngày."
            }
            if (classRule.oneSessionPerDay) {
                val sessionsPerDay = affectedPlacements.groupBy { it.dayOfWeek }
                    .mapValues { (_, values) -> values.map { placement -> placement.session }.distinct().size }
                if (sessionsPerDay.values.any { it > 1 }) {
                    errors += "$subjectCode · $classCode chỉ được xuất hiện trong 1 ca mỗi ngày."
                }
            }
            val consecutiveRule = project.subjectConsecutiveRule(affected.subjectId, affected.classId)
            // Checked only once the scope has at least the affected assignment's weekly periods,
            // so partial schedules are not flagged.
            if (consecutiveRule.doublePeriodsPerWeek > 0 && affectedPlacements.size >= affected.periodsPerWeek) {
                val requiredBlocks = consecutiveRule.doublePeriodsPerWeek
                val blockLength = consecutiveRule.blockLength.coerceIn(2, 3)
                // Counts non-overlapping runs of blockLength consecutive periods in each day and session.
                val consecutiveBlocks = affectedPlacements
                    .groupBy { it.dayOfWeek to it.session }
                    .values
                    .sumOf { sessionPlacements ->
                        val periods = sessionPlacements.map { it.period }.distinct().sorted()
                        var count = 0
                        var index = 0
                        // Example with length 3: periods 1–6 give two blocks (1–3, 4–6). Periods
                        // 1, 2, 4, 5 and 6 give one block, 4–6.
                        while (index <= periods.size - blockLength) {
                            val start = periods[index]
                            if ((0 until blockLength).all { offset -> periods.getOrNull(index + offset) == start + offset }) {
                                count++
                                index += blockLength
                            } else {
                                index++
                            }
                        }
                        count
                    }
                if (consecutiveBlocks < requiredBlocks) {
                    errors += "$subjectCode · $classCode phải giữ $requiredBlocks block × $blockLength tiết liền."
                }
            }
        }

        // Load rules are checked for every teacher of any assignment in an affected scope, not
        // only for the teachers of the moved rows.
        val affectedScopes = affectedAssignments.mapTo(HashSet()) { it.classId to it.subjectId }
        val teacherIds = project.assignments
            .filter { (it.classId to it.subjectId) in affectedScopes }
            .flatMap { it.teacherIds }.toSet()
        teacherIds.forEach { teacherId ->
            val rule = project.teacherLoadRule(teacherId)
            if (rule.isEmpty) return@forEach
            val teacherName = project.teachers.firstOrNull { it.id == teacherId }?.timetableName ?: "?"
            // Teaching slots are distinct day–session–period triples, so a combined lesson taught
            // to several classes in one slot counts once for the teacher.
            val affectedTeachingSlots = proposed.mapNotNullTo(linkedSetOf()) { placement ->
                val assignment = assignmentsById[placement.assignmentId] ?: return@mapNotNullTo null
                if (teacherId in assignment.teacherIds) {
                    Triple(placement.dayOfWeek, placement.session, placement.period)
                } else {
                    null
                }
            }
            val affectedDays = affectedTeachingSlots.map { it.first }.toSet()
            val affectedSessions = affectedTeachingSlots.map { it.first to it.second }.toSet()
            rule.maxTeachingDaysPerWeek?.let { maxDays ->
                if (affectedDays.size > maxDays) errors += "GV $teacherName chỉ được dạy tối đa $maxDays ngày/tuần."
            }
            rule.maxSessionsPerWeek?.let { maxSessions ->
                if (affectedSessions.size > maxSessions) errors += "GV $teacherName chỉ được dạy tối đa $maxSessions buổi/tuần."
            }
            rule.maxMorningSessionsPerWeek?.let { maxMorning ->
                if (affectedSessions.count { it.second == Session.MORNING } > maxMorning) errors += "GV $teacherName chỉ được dạy tối đa $maxMorning buổi sáng/tuần."
            }
            rule.maxAfternoonSessionsPerWeek?.let { maxAfternoon ->
                if (affectedSessions.count { it.second == Session.AFTERNOON } > maxAfternoon) errors += "GV $teacherName chỉ được dạy tối đa $maxAfternoon buổi chiều/tuần."
            }
            rule.maxPeriodsPerSession?.let { maxPeriods ->
                val high = affectedTeachingSlots.groupBy { it.first to it.second }
                    .any { (_, slots) -> slots.map { it.third }.distinct().size > maxPeriods }
                if (high) errors += "GV $teacherName chỉ được dạy tối đa $maxPeriods tiết/buổi."
            }
            if (rule.oneSessionPerDay) {
                val multipleSessionDays = affectedSessions.groupBy { it.first }
                    .any { (_, values) -> values.map { it.second }.distinct().size > 1 }
                if (multipleSessionDays) errors += "GV $teacherName chỉ được dạy 1 ca/ngày."
            }
        }

        // A group rule with an empty classIds list applies to every class. The per-session cap
        // counts rows, so combined rows of one class in the same slot would each count.
        val classIds = affectedAssignments.mapTo(HashSet()) { it.classId }
        project.subjectGroups.forEach { group ->
            val rule = project.subjectGroupRules.firstOrNull { it.groupId == group.id } ?: return@forEach
            classIds.forEach { classId ->
                if (rule.classIds.isNotEmpty() && classId !in rule.classIds) return@forEach
                val classPlacements = proposed.mapNotNull { placement ->
                    val assignment = assignmentsById[placement.assignmentId] ?: return@mapNotNull null
                    placement.takeIf { assignment.classId == classId && assignment.subjectId in group.subjectIds }
                        ?.let { assignment to it }
                }
                classPlacements.groupBy { it.second.dayOfWeek to it.second.session }.forEach { (_, placements) ->
                    rule.maxPeriodsPerSession?.let { maxPeriods ->
                        if (placements.size > maxPeriods) {
                            errors += "Lớp ${validateAdvancedConstraintsClassCode(project, classId)}: nhóm ${group.name} chỉ được tối đa $maxPeriods tiết/buổi."
                        }
                    }
                    rule.maxDistinctSubjectsPerSession?.let { maxDistinct ->
                        if (placements.map { it.first.subjectId }.distinct().size > maxDistinct) {
                            errors += "Lớp ${validateAdvancedConstraintsClassCode(project, classId)}: nhóm ${group.name} chỉ được tối đa $maxDistinct môn khác nhau/buổi."
                        }
                    }
                }
            }
        }
        return errors.toList()
    }

    // Collects the teacher slots to unlock and the subject rules to relax so that the proposed placements are accepted.
    private fun buildConstraintChanges(
        project: SchoolProject,
        proposed: List<LessonPlacement>,
        moves: List<PlacementMove>
    ): ManualConstraintChanges {
        val assignmentsById = project.assignments.associateBy { it.id }
        val unlockedTeacherSlots = linkedSetOf<String>()
        val maxPeriodUpdates = mutableMapOf<String, Int>()
        val classRuleUpdates = mutableMapOf<Pair<String, String>, SubjectClassRule>()
        val sessionRuleUpdates = mutableMapOf<String, SubjectSessionRule>()
        val messages = mutableSetOf<String>()

        // Any teacher unavailable slot at a move's destination is listed for removal, with a
        // message naming the teacher and slot.
        moves.forEach { move ->
            val assignment = assignmentsById[move.assignmentId] ?: return@forEach
            val classCode = project.classes.firstOrNull { it.id == assignment.classId }?.code ?: "?"
            assignment.teacherIds.forEach { teacherId ->
                val teacherCode = project.teachers.firstOrNull { it.id == teacherId }?.timetableName ?: "?"
                project.teacherUnavailableSlots
                    .filter {
                        it.teacherId == teacherId &&
                            it.dayOfWeek == move.to.dayOfWeek &&
                            it.session == move.to.session &&
                            it.period == move.to.period
                    }
                    .forEach { unavailableSlot ->
                        unlockedTeacherSlots += unavailableSlot.id
                        messages += "Bỏ ô nghỉ của giáo viên $teacherCode tại ${slotLabel(move.to)}."
                    }
            }
        }

        // Rules are reviewed once per subject–class scope touched by a move.
        val affectedRuleKeys = moves
            .mapNotNull { assignmentsById[it.assignmentId] }
            .map { it.subjectId to it.classId }
            .distinct()

        affectedRuleKeys.forEach { (subjectId, classId) ->
            val sampleAssignment = project.assignments.firstOrNull { it.subjectId == subjectId && it.classId == classId }
                ?: return@forEach
            var rule = classRuleUpdates[subjectId to classId]
                ?: project.subjectClassRule(sampleAssignment.subjectId, sampleAssignment.classId)
            val classCode = project.classes.firstOrNull { it.id == classId }?.code ?: "?"
            val subjectCode = project.subjects.firstOrNull { it.id == subjectId }?.code ?: "?"
            // Counts every proposed row of the scope, whichever assignment it belongs to.
            val assignedItems = proposed.filter {
                val item = assignmentsById[it.assignmentId]
                item != null && item.classId == classId && item.subjectId == subjectId
            }
            // The largest number of the scope's rows on any single day, across both sessions.
            // Example: two rows on one morning and one on that day's afternoon give 3.
            val maxSameDay = assignedItems
                .groupingBy { it.dayOfWeek }
                .eachCount()
                .values
                .maxOrNull() ?: 0
            // A class cap below that count is raised to it, and the old and new values are
            // reported.
            if (rule.maxPeriodsPerSession?.let { maxSameDay > it } == true) {
                val oldValue = requireNotNull(rule.maxPeriodsPerSession)
                rule = rule.copy(maxPeriodsPerSession = maxSameDay)
                messages += "Tăng giới hạn $subjectCode của lớp $classCode từ $oldValue lên $maxSameDay tiết/buổi."
            } else if (rule.maxPeriodsPerSession == null) {
                // Without a class cap, the smallest assignment limit of the scope is compared. A
                // larger count is stored as a new class cap rather than changing the assignments.
                val currentMax = project.assignments
                    .filter { it.subjectId == subjectId && it.classId == classId }
                    .minOfOrNull { it.maxPeriodsPerSession }
                    ?: sampleAssignment.maxPeriodsPerSession
                if (maxSameDay > currentMax) {
                    rule = rule.copy(maxPeriodsPerSession = maxSameDay)
                    messages += "Tăng giới hạn $subjectCode của lớp $classCode từ $currentMax lên $maxSameDay tiết/buổi."
                }
            }

            val morningCount = assignedItems.count { it.session == Session.MORNING }
            val afternoonCount = assignedItems.count { it.session == Session.AFTERNOON }
            rule.maxMorningPeriodsPerWeek?.let { max ->
                if (morningCount > max) {
                    rule = rule.copy(maxMorningPeriodsPerWeek = morningCount)
                    messages += "Tăng giới hạn tiết sáng/tuần của $subjectCode lớp $classCode từ $max lên $morningCount."
                }
            }
            rule.maxAfternoonPeriodsPerWeek?.let { max ->
                if (afternoonCount > max) {
                    rule = rule.copy(maxAfternoonPeriodsPerWeek = afternoonCount)
                    messages += "Tăng giới hạn tiết chiều/tuần của $subjectCode lớp $classCode từ $max lên $afternoonCount."
                }
            }
            // A class-level MORNING_ONLY or AFTERNOON_ONLY mode that the rows break, and any FIXED
            // mode, is switched to BOTH.
            rule.sessionMode?.let { mode ->
                val violate = when (mode) {
                    SubjectSessionMode.MORNING_ONLY -> afternoonCount > 0
                    SubjectSessionMode.AFTERNOON_ONLY -> morningCount > 0
                    SubjectSessionMode.BOTH -> false
                    SubjectSessionMode.FIXED -> true
                }
                if (violate) {
                    rule = rule.copy(sessionMode = SubjectSessionMode.BOTH)
                    messages += "Đổi buổi học của $subjectCode lớp $classCode sang cả sáng và chiều để chấp nhận vị trí mới."
                }
            }
            if (rule.alternateDays) {
                val days = assignedItems.map { it.dayOfWeek }.distinct().sorted()
                val hasConsecutiveDays = days.zipWithNext().any { (a, b) -> b - a == 1 }
                if (hasConsecutiveDays) {
                    rule = rule.copy(alternateDays = false)
                    messages += "Tắt ràng buộc học cách ngày của $subjectCode lớp $classCode để chấp nhận vị trí mới."
                }
            }
            if (rule.oneSessionPerDay) {
                val sessionConflict = assignedItems
                    .groupBy { it.dayOfWeek }
                    .any { (_, items) -> items.map { it.session }.distinct().size > 1 }
                if (sessionConflict) {
                    rule = rule.copy(oneSessionPerDay = false)
                    messages += "Cho phép $subjectCode lớp $classCode học cả hai ca trong cùng ngày để chấp nhận vị trí mới."
                }
            }
            // Stored only when it differs from the project's rule, so untouched scopes produce no
            // change.
            if (rule != project.subjectClassRule(sampleAssignment.subjectId, sampleAssignment.classId)) {
                classRuleUpdates[subjectId to classId] = rule
            }

            // The subject-wide session rule is considered only when the class rule leaves the
            // session mode unset.
            if (rule.sessionMode == null) {
                val updatedSessionRule = relaxedSessionRule(project, sampleAssignment, proposed)
                if (updatedSessionRule != null) {
                    sessionRuleUpdates[subjectId] = updatedSessionRule
                    messages += "Đổi ràng buộc môn $subjectCode sang học cả hai buổi để chấp nhận vị trí mới."
                }
            }
        }

        return ManualConstraintChanges(
            removedTeacherUnavailableSlotIds = unlockedTeacherSlots,
            removedClassUnavailableSlotIds = emptySet(),
            assignmentMaxPeriodsPerSession = maxPeriodUpdates,
            subjectClassRules = classRuleUpdates,
            subjectSessionRules = sessionRuleUpdates,
            messages = messages.toList()
        )
    }

    private fun buildInsertConstraintChanges(
        project: SchoolProject,
        assignment: TeachingAssignment,
        target: TimetableSlot
    ): ManualConstraintChanges {
        val teacherUnavailableIds = linkedSetOf<String>()
        val assignmentMaxUpdates = mutableMapOf<String, Int>()
        val classUpdates = mutableMapOf<Pair<String, String>, SubjectClassRule>()
        val sessionUpdates = mutableMapOf<String, SubjectSessionRule>()
        val messages = linkedSetOf<String>()
        val className = project.classes.firstOrNull { it.id == assignment.classId }?.code ?: "?"

        assignment.teacherIds.forEach { teacherId ->
            val teacherName = project.teachers.firstOrNull { it.id == teacherId }?.timetableName ?: "?"
            project.teacherUnavailableSlots
                .filter { it.teacherId == teacherId && it.dayOfWeek == target.dayOfWeek && it.session == target.session && it.period == target.period }
                .forEach {
                    teacherUnavailableIds += it.id
                    messages += "Bỏ ô nghỉ của giáo viên $teacherName tại ${slotLabel(target)}."
                }
        }

        val assignmentsById = project.assignments.associateBy { it.id }
        val subjectAssignments = project.assignments.filter {
            it.subjectId == assignment.subjectId && it.classId == assignment.classId
        }
        val requiredMaxPeriods = project.placements.count { placement ->
            val placedAssignment = assignmentsById[placement.assignmentId]
            placedAssignment != null &&
                placedAssignment.classId == assignment.classId &&
                placedAssignment.subjectId == assignment.subjectId &&
                placement.dayOfWeek == target.dayOfWeek &&
                placement.session == target.session
        } + 1
        val classRule = project.subjectClassRule(assignment.subjectId, assignment.classId)
        val currentMaxPeriods = subjectAssignments.minOfOrNull { it.maxPeriodsPerSession } ?: assignment.maxPeriodsPerSession
        if (requiredMaxPeriods > (classRule.maxPeriodsPerSession ?: currentMaxPeriods)) {
            classUpdates[assignment.subjectId to assignment.classId] =
                classRule.copy(maxPeriodsPerSession = requiredMaxPeriods)
            val subjectCode = project.subjects.firstOrNull { it.id == assignment.subjectId }?.code ?: "?"
            messages += "Tăng giới hạn $subjectCode của lớp $className từ ${classRule.maxPeriodsPerSession ?: currentMaxPeriods} lên $requiredMaxPeriods tiết/buổi."
        }

        val proposedPlacements = project.placements + LessonPlacement(
            assignmentId = assignment.id,
            dayOfWeek = target.dayOfWeek,
            session = target.session,
            period = target.period
        )
        relaxedSessionRule(project, assignment, proposedPlacements)?.let { newRule ->
            sessionUpdates[assignment.subjectId] = newRule
            val subjectCode = project.subjects.firstOrNull { it.id == assignment.subjectId }?.code ?: "?"
            messages += "Đổi ràng buộc môn $subjectCode sang học cả hai buổi để chấp nhận vị trí mới."
        }

        return ManualConstraintChanges(
            teacherUnavailableIds,
            emptySet(),
            assignmentMaxUpdates,
            classUpdates,
            sessionUpdates,
            messages.toList()
        )
    }

    // Returns a rule allowing both sessions when the proposed placements break the subject's
    // session rule, or null when no change is needed or a class rule sets the session mode.
    private fun relaxedSessionRule(
        project: SchoolProject,
        assignment: TeachingAssignment,
        proposedPlacements: List<LessonPlacement>
    ): SubjectSessionRule? {
        val classRule = project.subjectClassRule(assignment.subjectId, assignment.classId)
        if (classRule.sessionMode != null) return null
        val currentRule = project.subjectSessionRule(assignment.subjectId)
        // Counts only this assignment's rows, while validateAdvancedConstraints counts the whole
        // class–subject scope.
        val placementsForClass = proposedPlacements.filter { it.assignmentId == assignment.id }
        val morning = placementsForClass.count { it.session == Session.MORNING }
        val afternoon = placementsForClass.count { it.session == Session.AFTERNOON }
        val violatesRule = when (currentRule.mode) {
            SubjectSessionMode.MORNING_ONLY -> afternoon > 0
            SubjectSessionMode.AFTERNOON_ONLY -> morning > 0
            SubjectSessionMode.BOTH -> false
            // Example for FIXED with 1 morning and 1 afternoon period out of 2 weekly: 2 morning
            // rows break it (2 > 1), while a single morning row does not, because the count is
            // still incomplete.
            SubjectSessionMode.FIXED -> morning > currentRule.morningPeriods ||
                afternoon > currentRule.afternoonPeriods ||
                (
                    placementsForClass.size == assignment.periodsPerWeek &&
                    (morning != currentRule.morningPeriods || afternoon != currentRule.afternoonPeriods)
                )
        }
        if (!violatesRule) return null
        return SubjectSessionRule(
            subjectId = assignment.subjectId,
            mode = SubjectSessionMode.BOTH
        )
    }

    /**
     * Builds the project as it would be after the changes. It is used to validate a move preview
     * before it is applied. Class unavailable slots are kept as they are.
     */
    private fun projectWithConstraintChanges(
        project: SchoolProject,
        changes: ManualConstraintChanges
    ): SchoolProject {
        if (changes.isEmpty) return project
        return project.copy(
            assignments = project.assignments.map { assignment ->
                val newMax = changes.assignmentMaxPeriodsPerSession[assignment.id]
                if (newMax == null) assignment else assignment.copy(maxPeriodsPerSession = newMax)
            },
            teacherUnavailableSlots = project.teacherUnavailableSlots.filterNot {
                it.id in changes.removedTeacherUnavailableSlotIds
            },
            subjectClassRules = mergeSubjectClassRules(project, changes),
            subjectSessionRules = mergeSubjectRules(project, changes)
        )
    }

    /**
     * Replaces each changed subject–class rule. A replacement whose isEmpty() is true is dropped
     * instead of added, which removes that scope's entry.
     */
    private fun mergeSubjectClassRules(
        project: SchoolProject,
        changes: ManualConstraintChanges
    ): List<SubjectClassRule> {
        if (changes.subjectClassRules.isEmpty()) return project.subjectClassRules
        val replacedKeys = changes.subjectClassRules.keys
        val remained = project.subjectClassRules.filterNot {
            (it.subjectId to it.classId) in replacedKeys
        }
        return remained + changes.subjectClassRules.values.filterNot { it.isEmpty() }
    }

    /**
     * Replaces the session rule of each changed subject and keeps all other subjects' rules.
     */
    private fun mergeSubjectRules(
        project: SchoolProject,
        changes: ManualConstraintChanges
    ): List<SubjectSessionRule> {
        if (changes.subjectSessionRules.isEmpty()) return project.subjectSessionRules
        val replacedSubjectIds = changes.subjectSessionRules.keys
        return project.subjectSessionRules.filterNot { it.subjectId in replacedSubjectIds } +
            changes.subjectSessionRules.values
    }

    /**
     * Returns the assignments of the combined group in the group's order, skipping unknown ids, or
     * otherwise the assignment itself. An unknown id without a group gives an empty list.
     */
    private fun linkedAssignments(project: SchoolProject, assignmentId: String): List<TeachingAssignment> {
        val group = project.combinedGroupForAssignment(assignmentId) ?: return project.assignments.filter { it.id == assignmentId }
        val byId = project.assignments.associateBy { it.id }
        return group.assignmentIds.mapNotNull { byId[it] }
    }

    /**
     * Ids of the placements of the lesson's combined group, or of the lesson alone, that sit in
     * the given slot.
     */
    private fun linkedOccurrencePlacementIds(
        project: SchoolProject,
        assignmentId: String,
        slot: TimetableSlot
    ): Set<String> {
        val linkedIds = linkedAssignments(project, assignmentId).mapTo(HashSet()) { it.id }
        return project.placements
            .filter { placement ->
                placement.assignmentId in linkedIds &&
                    placement.toSlot() == slot
            }
            .mapTo(mutableSetOf()) { it.id }
    }

    /**
     * Both assignments must belong to a combined group, and to the same one. Two ungrouped
     * assignments are never peers.
     */
    private fun areCombinedPeers(project: SchoolProject, leftId: String, rightId: String): Boolean {
        val leftGroup = project.combinedGroupForAssignment(leftId) ?: return false
        val rightGroup = project.combinedGroupForAssignment(rightId) ?: return false
        return leftGroup.id == rightGroup.id
    }

    /**
     * Id sets are united. For the maps, a later change wins on a duplicate key because associate
     * keeps the last pair. Messages are de-duplicated in order.
     */
    private fun mergeChanges(changes: List<ManualConstraintChanges>): ManualConstraintChanges {
        return ManualConstraintChanges(
            removedTeacherUnavailableSlotIds = changes.flatMapTo(LinkedHashSet()) { it.removedTeacherUnavailableSlotIds },
            removedClassUnavailableSlotIds = changes.flatMapTo(LinkedHashSet()) { it.removedClassUnavailableSlotIds },
            assignmentMaxPeriodsPerSession = changes.flatMap { it.assignmentMaxPeriodsPerSession.entries }.associate { it.toPair() },
            subjectClassRules = changes.flatMap { it.subjectClassRules.entries }.associate { it.toPair() },
            subjectSessionRules = changes.flatMap { it.subjectSessionRules.entries }.associate { it.toPair() },
            messages = changes.flatMap { it.messages }.distinct()
        )
    }

    /**
     * A clash is the same class, any shared teacher, or the same non-blank room after trimming.
     */
    private fun hasResourceConflict(left: TeachingAssignment, right: TeachingAssignment): Boolean = left.classId == right.classId ||
        left.teacherIds.any { it in right.teacherIds } ||
        (normalizedRoomId(left.roomId) != null && normalizedRoomId(left.roomId) == normalizedRoomId(right.roomId))

    /**
     * The same class always clashes. Teachers and rooms are shared freely inside one combined
     * group. Example: two assignments with the same teacher in one slot do not clash as members of
     * one combined group, but do clash otherwise.
     */
    internal fun hasPlacementConflict(
        project: SchoolProject,
        left: TeachingAssignment,
        right: TeachingAssignment
    ): Boolean = left.classId == right.classId ||
        (!areCombinedPeers(project, left.id, right.id) && hasResourceConflict(left, right))

    /**
     * Trims the id and turns a blank one into null, so lessons without a real room never clash on
     * room.
     */
    private fun normalizedRoomId(roomId: String?): String? = roomId?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Lists the shared class, teachers and room. A teacher id or room id is shown when no name or
     * code is found. An empty string means nothing is shared.
     */
    private fun resourceConflictDescription(
        project: SchoolProject,
        left: TeachingAssignment,
        right: TeachingAssignment
    ): String {
        val parts = mutableListOf<String>()
        if (left.classId == right.classId) {
            project.classes.firstOrNull { it.id == left.classId }?.code?.let { parts += "trùng lớp $it" }
        }
        val duplicateTeacherNames = left.teacherIds
            .intersect(right.teacherIds.toSet())
            .map { teacherId ->
                project.teachers.firstOrNull { it.id == teacherId }?.timetableName ?: teacherId
            }
        if (duplicateTeacherNames.isNotEmpty()) {
            parts += "trùng giáo viên ${duplicateTeacherNames.joinToString(", ")}"
        }
        val leftRoom = normalizedRoomId(left.roomId)
        val rightRoom = normalizedRoomId(right.roomId)
        if (leftRoom != null && leftRoom == rightRoom) {
            project.rooms.firstOrNull { it.id == leftRoom }?.code?.let { parts += "trùng phòng $it" } ?: parts.add("trùng phòng $leftRoom")
        }
        return parts.joinToString("; ")
    }

    private fun LessonPlacement.toSlot(): TimetableSlot = TimetableSlot(dayOfWeek, session, period)

    /**
     * Gives each day two adjacent keys, one per session, so sorting by it orders by day and then
     * session.
     */
    private fun TimetableSlot.sortKey(): Int = dayOfWeek * 2 + session.ordinal

    // Candidate slot filter for relocation: skips the source and the insert target.
    private fun isOtherThanSourceAndInsertTarget(
        source: TimetableSlot,
        insertTarget: TimetableSlot,
        slot: TimetableSlot
    ): Boolean {
        return slot != source && slot != insertTarget
    }

    private fun isBeforeDeadline(deadline: Long, slot: TimetableSlot): Boolean {
        return System.nanoTime() < deadline
    }

    // Placements that are not moved themselves but sit in the slot of the moved placement.
    private fun isUnmovedAtMovedSlot(
        movedIds: HashSet<String>,
        moved: LessonPlacement,
        other: LessonPlacement
    ): Boolean {
        return !movedIds.contains(other.id) && other.toSlot() == moved.toSlot()
    }

    /**
     * Records a rejection reason once in the ordered set and counts every occurrence. The five
     * most frequent counts appear in the diagnostics.
     */
    private fun tryAtomicRelocationReject(
        reasons: LinkedHashSet<String>,
        rejectionCounts: LinkedHashMap<String, Int>,
        reason: String
    ) {
        reasons.add(reason)
        rejectionCounts[reason] = (rejectionCounts[reason] ?: 0) + 1
    }

    /**
     * getValue throws NoSuchElementException for an id that was not among the placements the map
     * was built from.
     */
    private fun tryAtomicRelocationOccurrence(
        occurrences: Map<String, Set<String>>,
        id: String
    ): Set<String> {
        return occurrences.getValue(id)
    }

    /**
     * Looks rows up with getValue, so every id must exist in byId. The result is true when any of
     * the rows is fixed at its current slot.
     */
    private fun tryAtomicRelocationLocked(
        byId: Map<String, LessonPlacement>,
        project: SchoolProject,
        ids: Set<String>
    ): Boolean {
        return ids.any { id ->
            val row = byId.getValue(id)
            isFixed(project, row.assignmentId, row.toSlot())
        }
    }

    // Conflict between the assignments of two placements, cached per assignment pair.
    private fun tryAtomicRelocationConflict(
        assignments: Map<String, TeachingAssignment>,
        conflicts: HashMap<Pair<String, String>, Boolean>,
        project: SchoolProject,
        left: LessonPlacement,
        right: LessonPlacement
    ): Boolean {
        // A row with an unknown assignment counts as a clash, so it is always evicted or avoided.
        val a = assignments[left.assignmentId] ?: return true
        val b = assignments[right.assignmentId] ?: return true
        // The pair of assignment ids is ordered, so the two orders of one pair are cached
        // separately.
        return conflicts.getOrPut(a.id to b.id) { hasPlacementConflict(project, a, b) }
    }

    /**
     * Copies the rows with the slot replaced, keeping ids and assignments. Each copy can take its
     * original's place in a row list that no longer holds it.
     */
    private fun tryAtomicRelocationAt(
        byId: Map<String, LessonPlacement>,
        ids: Set<String>,
        slot: TimetableSlot
    ): List<LessonPlacement> {
        return ids.map {
            val placement = byId.getValue(it)
            placement.copy(
                dayOfWeek = slot.dayOfWeek,
                session = slot.session,
                period = slot.period
            )
        }
    }

    /**
     * Static feasibility of placing rows at a slot. It checks the effective subject session mode,
     * subject unavailability, and canMovePlacementTo against an empty list, so only per-slot rules
     * count and occupancy never does. Any unknown assignment makes the whole check false.
     */
    private fun tryAtomicRelocationAllowed(
        assignments: Map<String, TeachingAssignment>,
        project: SchoolProject,
        placements: List<LessonPlacement>,
        slot: TimetableSlot
    ): Boolean {
        return placements.all {
            val assignment = assignments[it.assignmentId] ?: return false
            val mode = project.effectiveSubjectSessionRule(assignment).mode
            (mode != SubjectSessionMode.MORNING_ONLY || slot.session == Session.MORNING) &&
                (mode != SubjectSessionMode.AFTERNOON_ONLY || slot.session == Session.AFTERNOON) &&
                !project.subjectUnavailableAt(assignment, slot.dayOfWeek, slot.session, slot.period) &&
                canMovePlacementTo(project, emptyList<LessonPlacement>(), it, assignment, slot)
        }
    }

    // Slots where the whole group may statically be placed, cached per group.
    private fun tryAtomicRelocationDomain(
        domains: HashMap<Set<String>, List<TimetableSlot>>,
        slots: List<TimetableSlot>,
        staticRejected: Ref.IntRef,
        byId: Map<String, LessonPlacement>,
        assignments: Map<String, TeachingAssignment>,
        project: SchoolProject,
        reasons: LinkedHashSet<String>,
        rejectionCounts: LinkedHashMap<String, Int>,
        group: Set<String>
    ): List<TimetableSlot> {
        // Cached per group id set across all stages and depths. Rejection counters grow only the
        // first time a group's domain is computed.
        return domains.getOrPut(group) {
            slots.filter { slot ->
                val ok = tryAtomicRelocationAllowed(
                    assignments,
                    project,
                    tryAtomicRelocationAt(byId, group, slot),
                    slot
                )
                if (!ok) {
                    staticRejected.element++
                    tryAtomicRelocationReject(reasons, rejectionCounts, "Ô cấm hoặc không khả dụng")
                }
                ok
            }
        }
    }

    // Soft penalty for teacher and subject session caps and for subject day rules.
    private fun tryAtomicRelocationCapacityPenalty(
        project: SchoolProject,
        assignments: Map<String, TeachingAssignment>,
        sameSession: List<LessonPlacement>,
        proposed: List<LessonPlacement>,
        slot: TimetableSlot,
        allRows: List<LessonPlacement>,
        removed: Set<String>
    ): Int {
        val addedTeachers = proposed.flatMap {
            assignments[it.assignmentId]?.teacherIds ?: emptyList()
        }.toSet()
        var penalty = 0
        for (teacher in addedTeachers) {
            val cap = project.teacherLoadRule(teacher).maxPeriodsPerSession ?: continue
            val used = sameSession.filter {
                (assignments[it.assignmentId]?.teacherIds ?: emptyList()).contains(teacher)
            }.map { it.period }.toSet()
            // Example: cap 4, the teacher already uses periods 1–4 in that session and the slot is
            // period 5, giving (5 − 4) × 300 = 300. With the slot at period 3 the set stays at 4
            // periods and adds nothing.
            penalty += ((used + slot.period).size - cap).coerceAtLeast(0) * 300
        }
        for (row in proposed) {
            val a = assignments.getValue(row.assignmentId)
            val cap = project.effectiveMaxPeriodsPerSession(a)
            val used = sameSession.count { p ->
                assignments[p.assignmentId]?.let {
                    it.classId == a.classId && it.subjectId == a.subjectId
                } == true
            }
            // Counts rows, not periods. Each added row counts the scope's rows already in the
            // session plus itself, against the smallest cap of the assignment.
            penalty += (used + 1 - cap).coerceAtLeast(0) * 300
            val rule = project.subjectClassRule(a.subjectId, a.classId)
            // Adjacent-day and other-session checks look at allRows minus the removed ids, so
            // evicted blockers do not count against the slot.
            if (rule.alternateDays && allRows.any { p ->
                    !removed.contains(p.id) &&
                        abs(p.dayOfWeek - slot.dayOfWeek) == 1 &&
                        assignments[p.assignmentId]?.let {
                            it.classId == a.classId && it.subjectId == a.subjectId
                        } == true
                }
            ) {
                penalty += 600
            }
            if (rule.oneSessionPerDay && allRows.any { p ->
                    !removed.contains(p.id) &&
                        p.dayOfWeek == slot.dayOfWeek &&
                        p.session != slot.session &&
                        assignments[p.assignmentId]?.let {
                            it.classId == a.classId && it.subjectId == a.subjectId
                        } == true
                }
            ) {
                penalty += 600
            }
        }
        return penalty
    }

    /**
     * Lists a move for each row whose slot differs from its starting slot in byId. Its size is the
     * moved-row count used in the disruption estimate. Every row id must exist in byId.
     */
    private fun tryAtomicRelocationMovesFor(
        byId: Map<String, LessonPlacement>,
        rows: List<LessonPlacement>
    ): List<PlacementMove> {
        return rows.mapNotNull { row ->
            val before = byId.getValue(row.id)
            if (before.toSlot() == row.toSlot()) {
                null
            } else {
                PlacementMove(row.id, row.assignmentId, before.toSlot(), row.toSlot())
            }
        }
    }

    // Checks rules whose violation can only grow as more rows are added.
    private fun tryAtomicRelocationHasMonotonicConflict(
        assignments: Map<String, TeachingAssignment>,
        teacherCaps: Map<String, Int>,
        subjectCaps: Map<Pair<String, String>, Int>,
        alternateScopes: HashSet<Pair<String, String>>,
        rows: List<LessonPlacement>
    ): Boolean {
        // Teacher load counts distinct periods per teacher, day and session. Subject load counts
        // rows per class, subject, day and session, using the assignment's own limit when the
        // scope has no cap. For alternate-day scopes, a row one day away from an earlier row of
        // the scope returns true.
        val teacherSlots = HashMap<Triple<String, Int, Session>, MutableSet<Int>>()
        val subjectCounts = HashMap<Pair<Pair<String, String>, Pair<Int, Session>>, Int>()
        val subjectDays = HashMap<Pair<String, String>, MutableSet<Int>>()
        for (row in rows) {
            val a = assignments[row.assignmentId] ?: return true
            for (teacher in a.teacherIds) {
                val cap = teacherCaps[teacher] ?: continue
                val used = teacherSlots.getOrPut(Triple(teacher, row.dayOfWeek, row.session)) { HashSet() }
                used.add(row.period)
                if (used.size > cap) {
                    return true
                }
            }
            val scope = a.classId to a.subjectId
            val key = scope to (row.dayOfWeek to row.session)
            val count = (subjectCounts[key] ?: 0) + 1
            subjectCounts[key] = count
            if (count > (subjectCaps[scope] ?: a.maxPeriodsPerSession)) {
                return true
            }
            if (alternateScopes.contains(scope)) {
                val days = subjectDays.getOrPut(scope) { HashSet() }
                if (days.contains(row.dayOfWeek - 1) || days.contains(row.dayOfWeek + 1)) {
                    return true
                }
                days.add(row.dayOfWeek)
            }
        }
        return false
    }

    // Collects the occurrence groups of placements that push a teacher or a class/subject pair
    // over its per-session cap, counting only overloads that are new compared with the original rows.
    private fun tryAtomicRelocationOverloadContributors(
        selectedIds: Set<String>,
        assignments: Map<String, TeachingAssignment>,
        project: SchoolProject,
        original: List<LessonPlacement>,
        byId: Map<String, LessonPlacement>,
        insertedIds: Set<String>,
        occurrences: Map<String, Set<String>>,
        rows: List<LessonPlacement>,
        moves: List<PlacementMove>
    ): List<Set<String>> {

        val affectedAssignments = (moves.map { it.assignmentId } + selectedIds
            .map { byId.getValue(it).assignmentId })
            .distinct()
            .mapNotNull { assignments[it] }
        val affectedTeachers = affectedAssignments.flatMap { it.teacherIds }.toSet()
        val affectedSubjects = affectedAssignments
            .map { it.classId to it.subjectId }
            .toSet()
        val contributingIds = linkedSetOf<String>()

        for (teacherId in affectedTeachers) {
            val rule = project.teacherLoadRule(teacherId)
            val cap = rule.maxPeriodsPerSession ?: continue

            fun teacherRows(source: List<LessonPlacement>): List<LessonPlacement> = source
                .filter { row ->
                    assignments[row.assignmentId]
                        ?.teacherIds
                        .orEmpty()
                        .contains(teacherId)
                }

            // before drops the inserted rows, so the load added by an insert counts as new.
            val before = teacherRows(original.filterNot { it.id in insertedIds })
                .groupBy { row ->
                    row.dayOfWeek to row.session
                }
            val after = teacherRows(rows)
                .groupBy { row ->
                    row.dayOfWeek to row.session
                }

            for ((key, group) in after) {
                val preexisting = before[key].orEmpty().map { it.period }.distinct().size
                val count = group.map { it.period }.distinct().size
                // Example: cap 3 with 3 periods before and 4 after in a session contributes the
                // whole session's rows. 5 before and 4 after does not, since the overload was
                // already there.
                if (count > cap && count > preexisting) {
                    contributingIds += group.map { it.id }
                }
            }
        }

        for ((classId, subjectId) in affectedSubjects) {
            val relatedAssignments = assignments.values.filter {
                it.classId == classId && it.subjectId == subjectId
            }
            val cap = relatedAssignments
                .minOfOrNull { assignment ->
                    project.effectiveMaxPeriodsPerSession(assignment)
                } ?: continue
            val ids = relatedAssignments.mapTo(HashSet()) { it.id }
            val beforeCounts = original
                .filter { it.assignmentId in ids && it.id !in insertedIds }
                .groupingBy { it.dayOfWeek to it.session }
                .eachCount()
            val afterRows = rows
                .filter { it.assignmentId in ids }
                .groupBy { it.dayOfWeek to it.session }
            for ((key, group) in afterRows) {
                if (group.size > cap && group.size > (beforeCounts[key] ?: 0)) {
                    contributingIds += group.asSequence().map { it.id }
                }
            }
        }

        // Each contributing row is widened to its occurrence group, and duplicate groups are
        // removed.
        return contributingIds
            .map { tryAtomicRelocationOccurrence(occurrences, it) }
            .distinct()
    }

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
        // The state cap is a running total across stages, so later stages continue counting from
        // where earlier ones stopped.
        if (context.exploredStates >= stageLimit.element || System.nanoTime() >= context.deadlineNanos) return null
        // Hitting the depth cap marks the whole attempt as budget-limited.
        if (depth > MAX_ALTERNATIVE_MOVE_DEPTH) {
            depthLimited.element = true
            depthPruned.element++
            return null
        }
        // Estimated disruption is the rows moved so far plus the rows still pending. Example: 2
        // rows moved and 1 pending pass a limit of 3. One more displaced row would exceed it.
        val estimatedDisruption = tryAtomicRelocationMovesFor(byId, rows).size + pending.size
        if (estimatedDisruption > disruptionLimit.element) {
            stagePruned.element++
            return null
        }
        // This test runs only when the estimate already equals the stage limit. At that point the
        // branch has no spare budget to displace the rows that cause the overload.
        if (disruptionLimit.element != Int.MAX_VALUE && estimatedDisruption == disruptionLimit.element &&
            tryAtomicRelocationHasMonotonicConflict(assignments, teacherCaps, subjectCaps, alternateScopes, rows)
        ) {
            capacityPruned.element++
            return null
        }
        // Remembers the closest approach for the diagnostics: the fewest pending rows and the
        // moves made at that point.
        if (pending.size < bestPending.element) {
            bestPending.element = pending.size
            bestMoved.element = tryAtomicRelocationMovesFor(byId, rows).size
        }
        // The key combines the full row state with the sorted pending and pinned ids. The same
        // rows with a different pinned set count as a different state.
        val key = placementStateSignature(project.copy(placements = rows)) + "|" +
            pending.sorted().joinToString(",") + "|" +
            pinned.sorted().joinToString(",")
        // Added before the duplicate test, so the unique count covers every state reached in any
        // stage.
        uniqueStates.add(key)
        if (!context.visited.add(key)) {
            duplicates.element++
            return null
        }

        // Nothing left to place: a complete arrangement to validate.
        if (pending.isEmpty()) {
            complete.element++
            val moves = tryAtomicRelocationMovesFor(byId, rows)
            // The selected (pinned) lessons' assignments are always validated, even when they did
            // not move.
            val affectedIds = (moves.map { it.assignmentId } + selectedIds.map { byId.getValue(it).assignmentId }).toSet()
            val errors = validateRemainingConflicts(project, rows, moves) +
                validateAdvancedConstraints(project, rows, affectedIds)
            if (errors.isNotEmpty()) {
                rejectedLeaves.element++
                errors.forEach { tryAtomicRelocationReject(reasons, rejectionCounts, it) }
                // Try to repair the leaf by re-placing the groups that cause overload.
                val repairGroups = tryAtomicRelocationOverloadContributors(
                    selectedIds, assignments, project, original, byId, insertedIds, occurrences, rows, moves,
                ).filter { group -> group.none { it in pinned } && !tryAtomicRelocationLocked(byId, project, group) }
                // Each overloaded group that is neither pinned nor locked is lifted out of the
                // rows and becomes the new pending set at depth + 1. pinned stays the same, so the
                // lifted group can land anywhere its domain allows. The first successful repair is
                // returned.
                for ((index, group) in repairGroups.withIndex()) {
                    if (context.exploredStates >= stageLimit.element || System.nanoTime() >= context.deadlineNanos) {
                        // Counts the repair branches left unexplored when the budget ran out.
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
                return null
            }
            // Passing the rule checks is not enough. The leaf must also be exactly the start plus
            // its moves and add no new integrity issue.
            if (!isValidAlternativeResult(project, project.copy(placements = rows), moves)) {
                rejectedLeaves.element++
                tryAtomicRelocationReject(reasons, rejectionCounts, "Không đạt kiểm định toàn vẹn cuối")
                return null
            }
            valid.element++
            return ManualMovePreview(moves, emptyList())
        }

        // Built once per call. rows never hold pending rows, because blockers are taken out when
        // they become pending.
        val occupied = rows.groupBy { it.toSlot() }
        val sessionRows = rows.groupBy { it.dayOfWeek to it.session }
        val pinnedRows = rows.filter { it.id in pinned }
        // Pending ids are grouped by occurrence, so a combined group is always placed as one unit.
        val groups = pending.map { tryAtomicRelocationOccurrence(occurrences, it) }.distinct()
        val choices = mutableListOf<Pair<Set<String>, List<Candidate>>>()
        for (group in groups) {
            if (System.nanoTime() >= context.deadlineNanos) {
                queuedAtStop.element++
                return null
            }
            val candidates = tryAtomicRelocationDomain(
                domains, slots, staticRejected, byId, assignments, project, reasons, rejectionCounts, group,
            ).mapNotNull { slot ->
                generated.element++
                val placed = tryAtomicRelocationAt(byId, group, slot)
                // Rows in the candidate slot that clash with the placed group, widened to their
                // occurrence groups. Each such group would become pending.
                val blockers = occupied[slot].orEmpty()
                    .filter { other -> placed.any { tryAtomicRelocationConflict(assignments, conflicts, project, it, other) } }
                    .flatMapTo(LinkedHashSet()) { tryAtomicRelocationOccurrence(occurrences, it.id) }
                // Pinned rows and fixed lessons are never displaced, so any slot that would
                // displace one is dropped.
                if (blockers.any { it in pinned } || tryAtomicRelocationLocked(byId, project, blockers)) {
                    blockedCandidates.element++
                    tryAtomicRelocationReject(reasons, rejectionCounts, "Vị trí vướng tiết khóa hoặc tiết đã bảo vệ")
                    return@mapNotNull null
                }
                // The session's rows that would remain once the blockers leave.
                val remaining = sessionRows[slot.dayOfWeek to slot.session].orEmpty().filterNot { it.id in blockers }
                val pinnedRemaining = remaining.filter { it.id in pinned }
                // The pinned rows alone must leave room. Any capacity penalty from them rejects
                // the slot outright, whereas the full penalty below only ranks it.
                if (tryAtomicRelocationCapacityPenalty(project, assignments, pinnedRemaining, placed, slot, pinnedRows, emptySet()) > 0) {
                    tryAtomicRelocationReject(reasons, rejectionCounts, "Giới hạn tải của các tiết đã ghim trong nhánh")
                    null
                } else {
                    // Example: 1 blocker (200), no capacity penalty, the next teaching day and 2
                    // periods from the group's original slot, same session (24), gives a score of
                    // 224.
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
            // A pending group with no usable slot makes this branch a dead end.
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
        // Moves already made in this state, used for the per-candidate disruption test.
        val movedSoFar = tryAtomicRelocationMovesFor(byId, rows).size
        for ((index, candidate) in candidates.withIndex()) {
            if (context.exploredStates >= stageLimit.element || System.nanoTime() >= context.deadlineNanos) {
                queuedAtStop.element += candidates.size - index
                break
            }
            // The placed group leaves the pending set and the candidate's blockers join it.
            val nextPending = pending - group + candidate.blockers
            val addedMoves = candidate.rows.count { byId.getValue(it.id).toSlot() != it.toSlot() }
            // Skips a candidate that would push moved plus pending rows past the stage limit,
            // before any recursion.
            if (movedSoFar + addedMoves + nextPending.size > disruptionLimit.element) {
                stagePruned.element++
                continue
            }
            // The blockers are taken out and the group's rows are added at the candidate slot, so
            // rows still never hold pending rows.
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

    /**
     * Ids to send back to the unscheduled pool, with one message per affected assignment.
     */
    private data class ConstraintPreservingEjectionPlan(
        val ids: Set<String> = emptySet(),
        val messages: List<String> = emptyList(),
    )

    /**
     * The placements after the repair, and the repair moves only, without the base moves.
     */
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

    private fun sortDay(move: PlacementMove): Int = move.from.dayOfWeek
    private fun sortSession(move: PlacementMove): Comparable<*> = move.from.session
    private fun sortPeriod(move: PlacementMove): Int = move.from.period
    private fun sortPlacementId(move: PlacementMove): String = move.placementId

    private fun entryLabel(entry: Map.Entry<String, Int>): String = "${entry.key}: ${entry.value}"

    /**
     * True for a different row in the same slot.
     */
    private fun conflictsWith(moved: LessonPlacement, other: LessonPlacement): Boolean =
        other.id != moved.id && other.toSlot() == moved.toSlot()

    private fun isNotBlockerOrTarget(
        blocker: LessonPlacement,
        target: TimetableSlot,
        slot: TimetableSlot
    ): Boolean = slot != blocker.toSlot() && slot != target

    private fun placementStateLabel(placement: LessonPlacement): String =
        "${placement.id}:${placement.dayOfWeek}:${placement.session}:${placement.period}"

    /**
     * Falls back to "?" when the class id is unknown.
     */
    private fun validateAdvancedConstraintsClassCode(project: SchoolProject, id: String): String =
        project.classes.firstOrNull { it.id == id }?.code ?: "?"

    /**
     * Falls back to "?" when the subject id is unknown.
     */
    private fun validateAdvancedConstraintsSubjectCode(project: SchoolProject, id: String): String =
        project.subjects.firstOrNull { it.id == id }?.code ?: "?"

    private fun slotLabelOf(placement: LessonPlacement): String = slotLabel(placement.toSlot())

    private fun findRepairMove(
        current: List<LessonPlacement>,
        assignmentMap: Map<String, TeachingAssignment>,
        project: SchoolProject,
        placementId: String,
    ): Triple<PlacementMove, List<LessonPlacement>, Int>? {
        val placement = current.firstOrNull { it.id == placementId } ?: return null
        val assignment = assignmentMap[placement.assignmentId] ?: return null
        if (isFixed(project, assignment.id, placement.toSlot())) return null

        return allSlots(project).asSequence()
            .filter { slot -> slot != placement.toSlot() }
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
                if (project.campusPlacementErrors(changed).isEmpty()) {
                    Triple(
                        PlacementMove(placement.id, placement.assignmentId, placement.toSlot(), slot),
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

    private companion object {
        /**
         * Depth cap for the atomic search recursion. previewMoveInternal also runs the atomic
         * search on a fixed-lesson collision only below this depth.
         */
        const val MAX_ALTERNATIVE_MOVE_DEPTH = 12
        /**
         * Cap on explored states of one atomic search, shared by all its stages and used as the
         * last stage's cap.
         */
        const val MAX_ALTERNATIVE_SEARCH_STATES = 1_024
        /**
         * Deadline shared by previewInsert's two searches, and the default deadline of
         * tryAtomicRelocation.
         */
        const val MAX_ALTERNATIVE_SEARCH_MILLIS = 1_000L
        const val MAX_ALTERNATIVE_STATES = 1_024
    }
}
