/*
 * Builds a weekly timetable from a project's assignments and reports which lessons are still
 * unplaced. The flow starts in buildTasks, which turns each assignment or combined group into
 * placement tasks. pendingTasks then removes the tasks that current placements already cover, and
 * greedyFill places what is left. repairPartialWithEjection and alternating neighbourhood or
 * saturated-teacher repairs follow, and they keep going until the week is full, the attempts run
 * out, the limit is reached or progress stalls. Every placement decision goes through
 * blockingCause, which relies on the shared TimetableEditor for both pairwise conflicts and
 * advanced rules. optimizeLocalSearch separately lowers optScore's penalty on an existing
 * timetable through moves and swaps, while qualityKpis and validatePlacementIntegrity report on a
 * given placement list.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.FixedLessonPlacement
import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.SubjectSessionMode
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.campusSwitchCount
import com.evvilor.tuantkb.domain.combinedGroupForAssignment
import com.evvilor.tuantkb.domain.effectiveSubjectSessionRule
import com.evvilor.tuantkb.domain.newId
import com.evvilor.tuantkb.domain.subjectConsecutiveRule
import com.evvilor.tuantkb.domain.timetableName
import com.evvilor.tuantkb.solver.BasicTimetableSolver.Quadruple

import kotlin.collections.Grouping
import kotlin.random.Random

/**
 * Xếp TKB tự động: các tiết cố định và tiết có sẵn (seed) giữ nguyên; mỗi tiết đặt thêm phải qua
 * đúng các kiểm tra cứng mà bộ chỉnh tay dùng (TimetableEditor), nên kết quả chỉnh tay tiếp được.
 */
class BasicTimetableSolver {
    /**
     * One teachable cell of the week; compared by value, so two instances with the same day,
     * session and period are the same slot in filters such as it != unit.slot.
     */
    data class Slot(val day: Int, val session: Session, val period: Int)

    /**
     * Value equality makes it usable as a grouping and distinct key, as in optScore's teacher rows
     * and PlacementSlotGrouping.
     */
    data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

    /** One occurrence to place: every assignment of a combined group together, over span consecutive periods. */
    class LessonTask(val assignments: List<TeachingAssignment>, val span: Int = 1, val session: Session? = null) {
        /**
         * Taken from the first member, whose subject and class drive the session and consecutive
         * rules; first() throws on an empty assignments list.
         */
        val primary: TeachingAssignment get() = assignments.first()
    }

    /**
     * One editor instance supplies every conflict and advanced-rule check, so placements here
     * match what manual editing would accept.
     */
    private val editor = TimetableEditor()

    /**
     * attempts counts the initial greedy pass as attempt 1; the returned attempts is the last
     * attempt number reached, and the placements are the best list found, which may be partial.
     */
    fun solve(
        project: SchoolProject,
        attempts: Int,
        timeLimitMillis: Long,
        onProgress: (SolverProgress) -> Unit = {},
        shouldCancel: () -> Boolean = { false },
        seedPlacements: List<LessonPlacement> = emptyList(),
    ): SolverResult {
        // The nanoTime base for the time limit in isOver and for the elapsed milliseconds in
        // progress reports.
        val started = System.nanoTime()
        // Both flags stay set once raised; isOver checks cancellation first, so a call that is
        // both cancelled and expired records only cancelled.
        var cancelled = false
        var timedOut = false
        val isOver = {
            if (shouldCancel()) cancelled = true else if (expired(timeLimitMillis, started)) timedOut = true
            cancelled || timedOut
        }
        // associateBy keeps the last assignment when two share an id.
        val byId = project.assignments.associateBy { it.id }
        val slots = slots(project)
        // One placement is stored per assignment per period, including each member of a combined
        // lesson, so best.size can be compared directly with this sum.
        val total = project.assignments.sumOf { it.periodsPerWeek }
        // Fixed lessons plus seeds form the base that no repair step removes.
        val kept = keptPlacements(project, seedPlacements)
        // Repairs identify immovable placements by id, so a seed reused for a fixed lesson keeps
        // its own id here.
        val keptIds = kept.mapTo(HashSet()) { it.id }
        // Seeded from the project id, so identical inputs give the same sequence of random
        // choices, although timing can still cut a run at a different point.
        val random = Random(project.id.hashCode())
        var attempt = 1
        val report = { placed: Int ->
            onProgress(SolverProgress(attempt, attempts, placed, total, (System.nanoTime() - started) / 1_000_000L, timeLimitMillis))
        }

        // A mutable copy, because greedyFill appends into it in place.
        var best = kept.toMutableList()
        // Kept lessons are in best before the pending tasks are computed, so only the missing
        // occurrences are ordered and filled.
        greedyFill(project, byId, slots, best, orderTasks(project, pendingTasks(project, best)), random, isOver)
        report(best.size)
        // Ejection repair may add lessons by moving up to two single lessons out of the way.
        best = repairPartialWithEjection(project, byId, slots, best, keptIds, isOver)
        report(best.size)
        // Counts consecutive attempts whose candidate did not place strictly more lessons than
        // best.
        var sinceImprovement = 0
        while (best.size < total && attempt < attempts && !isOver()) {
            // Stop early once no remaining task fits anywhere even with every movable lesson
            // removed, or once many repairs in a row have placed nothing more.
            if (pendingTasks(project, best).all { task -> slots.none { canPlace(project, byId, task, it, kept) } }) break
            // After 100 attempts in a row without a strict gain, the search ends even if attempts
            // and time remain.
            if (sinceImprovement >= STAGNATION_LIMIT) break
            // Incremented before the repair, so the reported attempt number includes the one in
            // progress.
            attempt++
            var candidate = if (attempt % 3 == 0) {
                // Attempts 3, 6, 9 and so on use saturatedRepair, and all other attempts use
                // largeNeighborhoodRepair, so the two strategies alternate in a fixed pattern.
                saturatedRepair(project, byId, slots, best, keptIds, random, isOver)
            } else {
                // Starts from best rather than from the previous candidate, so a worse candidate
                // never becomes the base for the next attempt.
                largeNeighborhoodRepair(project, byId, slots, best, keptIds, random, isOver)
            }
            // Every candidate gets the same ejection pass that the initial fill received.
            candidate = repairPartialWithEjection(project, byId, slots, candidate, keptIds, isOver)
            // For example, with best at 120 placements, a candidate of 121 resets the counter to
            // 0, while a candidate of 120 raises it by one.
            sinceImprovement = if (candidate.size > best.size) 0 else sinceImprovement + 1
            // Ties replace best, so the search can drift across equally full timetables, but those
            // moves still count toward stagnation.
            if (candidate.size >= best.size) best = candidate
            report(best.size)
        }
        // Counted per assignment from the final placements, not from the tasks.
        val unplaced = calculateUnplaced(project, best)
        // Diagnostics are built only here, once, because they scan every slot for each unplaced
        // assignment.
        return SolverResult(
            placements = best,
            unplaced = unplaced,
            attempts = attempt,
            cancelled = cancelled,
            timedOut = timedOut,
            diagnostics = diagnoseUnplaced(project, byId, slots, best, unplaced),
        )
    }

    /** Fixed lessons first (as placements, reusing a seed at the same spot), then the seeds. */
    private fun keptPlacements(project: SchoolProject, seeds: List<LessonPlacement>): List<LessonPlacement> {
        // Each fixed lesson removes at most one matching seed from this list, so a seed is never
        // emitted twice.
        val remainingSeeds = seeds.toMutableList()
        // A seed at exactly the fixed spot is reused, so its id survives. Otherwise a fresh
        // placement is created.
        val fixed = project.fixedPlacements.map { f ->
            remainingSeeds.firstOrNull { it.assignmentId == f.assignmentId && it.dayOfWeek == f.dayOfWeek && it.session == f.session && it.period == f.period }
                ?.also { remainingSeeds.remove(it) }
                ?: LessonPlacement(assignmentId = f.assignmentId, dayOfWeek = f.dayOfWeek, session = f.session, period = f.period)
        }
        // Seeds not matched to a fixed lesson follow unchanged, so a seed that sits on a fixed
        // lesson's cell for another assignment is still kept.
        return fixed + remainingSeeds
    }

    /**
     * Slots are ordered by teaching day, then Session.entries order, then period, and that order
     * breaks ties in greedyFill and decides which slot the ejection repair tries first. Periods
     * run up to the larger of the morning and afternoon counts; for example, with 5 and 4 periods,
     * afternoon period 5 is offered only if allowsSlot accepts it.
     */
    private fun slots(project: SchoolProject): List<Slot> = project.schedule.teachingDays.flatMap { day ->
        Session.entries.flatMap { session ->
            (1..maxOf(project.schedule.morningPeriods, project.schedule.afternoonPeriods))
                .filter { project.schedule.allowsSlot(day, session, it) }
                .map { Slot(day, session, it) }
        }
    }

    /** Every occurrence the week needs: combined groups together, consecutive blocks as one task, FIXED quotas pinned. */
    private fun buildTasks(project: SchoolProject): List<LessonTask> {
        // Lookup used to resolve the ids listed in combined groups.
        val byId = project.assignments.associateBy { it.id }
        // Ids of assignments that joined a combined unit, so they are not added again as
        // standalone units.
        val grouped = HashSet<String>()
        // A group that resolves to fewer than two known assignments is dropped, and its members
        // are then treated as standalone units.
        val units = project.combinedLessonGroups.mapNotNull { group ->
            group.assignmentIds.mapNotNull(byId::get).takeIf { it.size > 1 }?.also { members -> grouped += members.map { it.id } }
        } + project.assignments.filter { it.id !in grouped }.map { listOf(it) }
        // Each unit yields its tasks independently, and the results are flattened into one list.
        return units.flatMap { members ->
            val primary = members.first()
            // A combined occurrence can happen only as often as its smallest member allows.
            val periods = members.minOf { it.periodsPerWeek }
            // For a combined unit, the primary member's rule decides the session layout of the
            // whole unit.
            val rule = project.effectiveSubjectSessionRule(primary)
            // A FIXED rule pins each single period to a session and produces no consecutive
            // blocks.
            val tasks = if (rule.mode == SubjectSessionMode.FIXED) {
                // For example, with 5 periods, morningPeriods 3 and afternoonPeriods 1, this gives
                // 3 morning tasks plus min(2, 1) = 1 afternoon task, so 4 tasks are built.
                val morning = rule.morningPeriods.coerceIn(0, periods)
                List(morning) { LessonTask(members, 1, Session.MORNING) } +
                    List((periods - morning).coerceAtMost(rule.afternoonPeriods)) { LessonTask(members, 1, Session.AFTERNOON) }
            } else {
                // Looked up by the primary member's subject and class.
                val consecutive = project.subjectConsecutiveRule(primary.subjectId, primary.classId)
                // Block length is held to 2 or 3 periods whatever the rule says.
                val length = consecutive.blockLength.coerceIn(2, 3)
                // For example, with 5 periods, length 2 and doublePeriodsPerWeek 4, blocks is
                // capped at 5 / 2 = 2, giving 2 blocks plus 1 single task.
                val blocks = consecutive.doublePeriodsPerWeek.coerceIn(0, periods / length)
                List(blocks) { LessonTask(members, length) } + List(periods - blocks * length) { LessonTask(members) }
            }
            // A member with more periods than its group gets the rest as lessons of its own.
            tasks + members.flatMap { member -> List(member.periodsPerWeek - periods) { LessonTask(listOf(member)) } }
        }
    }

    /** The tasks still to place once [placed] is in the timetable. */
    private fun pendingTasks(project: SchoolProject, placed: List<LessonPlacement>): List<LessonTask> =
        consumeFixedTasks(buildTasks(project), placed.map { FixedLessonPlacement(it.id, it.assignmentId, it.dayOfWeek, it.session, it.period) })

    /** Removes the tasks already covered: session-pinned tasks by their session first, then singles before blocks. */
    private fun consumeFixedTasks(tasks: List<LessonTask>, fixed: List<FixedLessonPlacement>): List<LessonTask> {
        // Remaining placement counts per assignment; consume draws these down as it matches tasks.
        val total = BasicTimetableSolverConsumeFixedTasksAssignmentGrouping(fixed).eachCount().toMutableMap()
        // Read with assignment-and-session pair keys, so session-pinned tasks match only
        // placements in their own session.
        val bySession = BasicTimetableSolverConsumeFixedTasksTaskSessionGrouping(fixed).eachCount().toMutableMap()
        // Mutable copy of the task list, from which covered tasks are removed.
        val left = tasks.toMutableList()
        // A task counts as covered only if every member has at least span unmatched placements.
        // Consecutive positions are not checked, so two scattered kept lessons can cover a double
        // block.
        fun consume(task: LessonTask, matchSession: Boolean): Boolean {
            val covered = task.assignments.all { a ->
                (total[a.id] ?: 0) >= task.span && (!matchSession || (bySession[a.id to task.session] ?: 0) >= task.span)
            }
            // Deducts span from each member's total and, for a pinned task, from that session's
            // count as well.
            if (covered) task.assignments.forEach { a ->
                total[a.id] = total.getValue(a.id) - task.span
                task.session?.let { bySession[a.id to it] = (bySession[a.id to it] ?: 0) - task.span }
            }
            // Returns whether the task was covered and its counts deducted.
            return covered
        }
        // Pinned tasks go first, so placements in their required session are not used up by
        // unpinned tasks.
        left.removeAll { it.session != null && consume(it, matchSession = true) }
        // sortedBy is stable and puts singles before blocks. For example, with a block of 2, one
        // single and 2 kept lessons, the single takes 1 and the block then finds only 1 left.
        left.sortedBy { it.span }.forEach { task -> if (consume(task, matchSession = false)) left.remove(task) }
        // A block that the kept lessons cover only in part becomes the singles still missing.
        left.toList().filter { it.span > 1 && it.assignments.size == 1 }.forEach { block ->
            val extra = total[block.primary.id] ?: 0
            // Continuing that example, extra = 1 lies in 1 until 2, so the block is replaced by
            // one single task and the assignment's leftover total is set to 0.
            if (extra in 1 until block.span) {
                // The partly covered block is taken out of the pending list.
                left.remove(block)
                // Adds one single task per period the block still lacks, keeping the block's
                // session.
                left += List(block.span - extra) { LessonTask(block.assignments, 1, block.session) }
                // Zeroing the total stops the leftover count from being split into further blocks.
                total[block.primary.id] = 0
            }
        }
        // Returns the tasks that the given placements do not yet cover.
        return left
    }

    /** Saturated teachers' tasks first (highest load first), then longer blocks, more periods, more teachers, more pressure. */
    private fun orderTasks(project: SchoolProject, tasks: List<LessonTask>): MutableList<LessonTask> {
        // Maps each saturated teacher to a rank index, where 0 is first in LoadRatioComparator
        // order. Teachers who are not saturated get no entry.
        val rank = TeacherFeasibilityAnalyzer.analyzeAll(project)
            .map { it.teacherId to it }
            .filter { it.second.isSaturated }
            .sortedWith(LoadRatioComparator())
            .withIndex().associate { it.value.first to it.index }
        // A task takes the best rank among all its teachers, and a task with no saturated teacher
        // sorts last on this key with Int.MAX_VALUE.
        val base = compareBy<LessonTask> { task -> task.assignments.flatMap { it.teacherIds }.minOfOrNull { rank[it] ?: Int.MAX_VALUE } ?: Int.MAX_VALUE }
        val order = SolvePressureComparator(DistinctTeacherCountThenComparator(PeriodsPerWeekThenComparator(SpanThenComparator(base))), this, project)
        // Returns a mutable list so that greedyFill can remove tasks as it picks them.
        return tasks.sortedWith(order).toMutableList()
    }

    /** Demand on the task's teachers and class against what they can offer; higher means harder to place. */
    internal fun taskPressure(project: SchoolProject, task: LessonTask): Int {
        // Teachers of all members taken together; a teacher shared by several members counts once.
        val teacherIds = task.assignments.flatMap { it.teacherIds }.toSet()
        val classIds = task.assignments.map { it.classId }.toSet()
        // Each assignment that shares any teacher is counted once, including the task's own
        // assignments.
        val teacherLoad = project.assignments.filter { a -> a.teacherIds.any { it in teacherIds } }.sumOf { it.periodsPerWeek }
        val classLoad = project.assignments.filter { it.classId in classIds }.sumOf { it.periodsPerWeek }
        // Every unavailable slot of the involved teachers and classes adds 1.
        val blocked = project.teacherUnavailableSlots.count { it.teacherId in teacherIds } +
            project.classUnavailableSlots.count { it.classId in classIds }
        // For example, a teacher load of 18, a class load of 28, 3 blocked slots, span 2 and a
        // pinned session give 18 + 28 + 3 + 8 + 6 = 63.
        return teacherLoad + classLoad + blocked + task.span * 4 + if (task.session != null) 6 else 0
    }

    /**
     * Thin wrapper used by the fill, repair, relocation and neighbour code, where only a yes or no
     * is needed.
     */
    internal fun canPlace(
        project: SchoolProject,
        assignmentsById: Map<String, TeachingAssignment>,
        task: LessonTask,
        slot: Slot,
        placements: List<LessonPlacement>,
    ): Boolean = blockingCause(project, assignmentsById, task, slot, placements) == null

    /**
     * Produces span × member-count cells, one per member per period. The id at index offset × size
     * + index is reused; for example, with span 2 and 2 members, ids[3] goes to the second member
     * at period + 1. A missing id gets newId().
     */
    private fun cellsOf(task: LessonTask, slot: Slot, ids: List<String>? = null): List<LessonPlacement> =
        (0 until task.span).flatMap { offset ->
            task.assignments.mapIndexed { index, a ->
                val id = ids?.getOrNull(offset * task.assignments.size + index)
                // Cells run from slot.period up to slot.period + span − 1, in the slot's day and
                // session.
                LessonPlacement(id = id ?: newId(), assignmentId = a.id, dayOfWeek = slot.day, session = slot.session, period = slot.period + offset)
            }
        }

    /** Null when the task fits at the slot; otherwise the key of the first rule that blocks it. */
    private fun blockingCause(
        project: SchoolProject,
        byId: Map<String, TeachingAssignment>,
        task: LessonTask,
        slot: Slot,
        placements: List<LessonPlacement>,
    ): String? {
        // A session-pinned task fails at once in the other session, before any cell is built.
        if (task.session != null && slot.session != task.session) return "subject_session"
        // Builds cells with fresh ids only for checking; callers rebuild them when they actually
        // place the task.
        val cells = cellsOf(task, slot)
        // For example, a block of 3 starting at period 4 reaches period 6; if allowsSlot rejects
        // that cell, the start slot is blocked as max_session.
        if (cells.any { !project.schedule.allowsSlot(it.dayOfWeek, it.session, it.period) }) return "max_session"
        // Every cell is compared with every placement in the same cell, so the cost grows with
        // placements × cells.
        cells.forEach { cell ->
            val a = byId.getValue(cell.assignmentId)
            placements.forEach { other ->
                if (other.dayOfWeek != cell.dayOfWeek || other.session != cell.session || other.period != cell.period) return@forEach
                // A placement whose assignment id is unknown is ignored rather than treated as a
                // conflict.
                val b = byId[other.assignmentId] ?: return@forEach
                // The first conflicting pair decides the result, and the classification order puts
                // a fixed lesson ahead of class, then teacher, then room.
                if (editor.hasPlacementConflict(project, a, b)) return when {
                    project.fixedPlacements.any { f -> f.assignmentId == b.id && f.dayOfWeek == other.dayOfWeek && f.session == other.session && f.period == other.period } -> "fixed_conflict"
                    a.classId == b.classId -> "class_conflict"
                    a.teacherIds.any { it in b.teacherIds } -> "teacher_conflict"
                    else -> "room_conflict"
                }
            }
        }
        // The editor's rules only look at the task's classes and the teachers of its class-subject scopes.
        val taskIds = task.assignments.mapTo(HashSet()) { it.id }
        // Classes of the task's members, one of the two filters for narrowing the advanced-rule
        // check.
        val classIds = task.assignments.mapTo(HashSet()) { it.classId }
        // Class–subject pairs of the task, used to collect every teacher who teaches those scopes.
        val scopes = task.assignments.mapTo(HashSet()) { it.classId to it.subjectId }
        // Includes teachers of other assignments with the same class and subject, not only the
        // task's own teachers.
        val teacherIds = project.assignments.filter { (it.classId to it.subjectId) in scopes }.flatMapTo(HashSet()) { it.teacherIds }
        // Narrows validation to placements of those classes or teachers, which keeps each check
        // smaller.
        val relevant = placements.filter { p ->
            val a = byId[p.assignmentId] ?: return@filter false
            a.classId in classIds || a.teacherIds.any { it in teacherIds }
        }
        // Validation covers the relevant placements plus the task's cells, and is passed the
        // task's assignment ids.
        val errors = editor.validateAdvancedConstraints(project, relevant + cells, taskIds)
        // If the combined check reports no errors, the task fits at this slot.
        if (errors.isEmpty()) return null
        // Rules that the kept lessons already break do not block this task.
        val fresh = errors - editor.validateAdvancedConstraints(project, relevant, taskIds).toSet()
        // If every error already existed, fresh is empty and the slot counts as free.
        return fresh.firstOrNull()?.let(::causeKey)
    }

    /**
     * Maps an editor message to a cause key by substring, and the first matching branch wins. The
     * GV-prefixed teacher checks and the specific phrases sit above the broad checks for "buổi" or
     * "ca", which would otherwise catch many messages. Anything left unmatched becomes
     * teacher_conflict.
     */
    private fun causeKey(message: String): String = when {
        "nghỉ tại" in message -> "class_unavailable"
        "không dạy tại" in message -> "teacher_unavailable"
        "không sử dụng tại" in message -> "room_unavailable"
        "không được xếp tại" in message -> "subject_unavailable"
        // "ngày/tuần" is tested before the session phrases, so a teacher message containing it
        // maps to teacher_max_days.
        message.startsWith("GV ") && "ngày/tuần" in message -> "teacher_max_days"
        message.startsWith("GV ") && "buổi sáng/tuần" in message -> "teacher_morning_limit"
        message.startsWith("GV ") && "buổi chiều/tuần" in message -> "teacher_afternoon_limit"
        // Reached only after the morning and afternoon variants have failed to match.
        message.startsWith("GV ") && "buổi/tuần" in message -> "teacher_max_sessions"
        message.startsWith("GV ") && "tiết/buổi" in message -> "teacher_max_periods"
        // Last of the GV-prefixed teacher checks; later branches match regardless of the prefix.
        message.startsWith("GV ") && "1 ca/ngày" in message -> "teacher_one_session"
        "tiết buổi sáng/tuần" in message -> "subject_morning_weekly_limit"
        "tiết buổi chiều/tuần" in message -> "subject_afternoon_weekly_limit"
        "cách ngày" in message -> "alternate_days"
        "1 ca mỗi ngày" in message -> "subject_one_session"
        "môn khác nhau/buổi" in message -> "subject_group_distinct"
        "nhóm" in message && "tiết/buổi" in message -> "subject_group_periods"
        "tiết trong một buổi" in message || "block" in message -> "max_session"
        "Phòng chức năng" in message -> "room_conflict"
        "buổi" in message || "ca" in message -> "subject_session"
        else -> "teacher_conflict"
    }

    /** Lower is better: early periods and days, and a subject spread over the week. */
    private fun placementCost(project: SchoolProject, byId: Map<String, TeachingAssignment>, task: LessonTask, slot: Slot, placements: List<LessonPlacement>, random: Random): Int {
        // Counts lessons already on that day with the same class and subject as any member of the
        // task.
        val sameDay = placements.count { p ->
            p.dayOfWeek == slot.day && byId[p.assignmentId]?.let { a -> task.assignments.any { it.classId == a.classId && it.subjectId == a.subjectId } } == true
        }
        // For example, one same-subject lesson that day, period 3 and the second teaching day give
        // 20 + 4 + 1 plus 0 to 3 from random, for a cost between 25 and 28.
        return sameDay * 20 + (slot.period - 1) * 2 + project.schedule.teachingDays.indexOf(slot.day) + random.nextInt(4)
    }

    /** Most constrained of the next few tasks first; each goes to its cheapest allowed slot. Unplaceable tasks are dropped. */
    private fun greedyFill(
        project: SchoolProject,
        byId: Map<String, TeachingAssignment>,
        slots: List<Slot>,
        placements: MutableList<LessonPlacement>,
        pending: MutableList<LessonTask>,
        random: Random,
        isOver: () -> Boolean,
    ) {
        // Placements grow in place, and each pass removes exactly one task whether or not it gets
        // placed.
        while (pending.isNotEmpty() && !isOver()) {
            // The comparator is rebuilt on each pass because it reads the current pending list and
            // placements.
            val order = GreedyFillPressureThenByComparator(GreedyFillSlotCountComparator<Int>(slots, this, project, byId, pending, placements), this, project, pending)
            // Only the first three pending tasks are compared, and the chosen index is removed;
            // the rest keep the order that the caller sorted them in.
            val task = pending.removeAt((0 until minOf(3, pending.size)).sortedWith(order).first())
            // Every slot is checked with canPlace and then costed; if no slot fits, firstOrNull
            // returns null and nothing is added.
            slots.filter { canPlace(project, byId, task, it, placements) }
                .map { it to placementCost(project, byId, task, it, placements, random) }
                .sortedWith(GreedyFillSecondComparator())
                .firstOrNull()
                ?.let { (slot, _) -> placements += cellsOf(task, slot) }
        }
    }

    /**
     * For each unplaced lesson, frees a slot by moving up to two single, movable lessons elsewhere.
     * The moves are chosen by the campus-travel order; when one cannot move, a retry pass takes the
     * blockers the other way round.
     */
    private fun repairPartialWithEjection(
        project: SchoolProject,
        byId: Map<String, TeachingAssignment>,
        slots: List<Slot>,
        start: MutableList<LessonPlacement>,
        keptIds: Set<String>,
        isOver: () -> Boolean,
    ): MutableList<LessonPlacement> {
        // Replaced whenever an ejection succeeds, so later lessons are repaired against the
        // updated list.
        var current = start
        // In the base key, false sorts before true, so an assignment with some periods already
        // placed comes ahead of one with none placed.
        val unplaced = calculateUnplaced(project, current)
            .sortedWith(ThenByDescendingTeacherLoad(ThenByDescendingRemainingPeriods(compareBy<UnplacedLesson> { it.remainingPeriods == it.assignment.periodsPerWeek }), project))
        // A placement can move only if it is not kept, its assignment is in no combined group and
        // its subject has no double periods, so it is always a single-cell lesson.
        val movable = { p: LessonPlacement ->
            p.id !in keptIds && project.combinedGroupForAssignment(p.assignmentId) == null &&
                byId[p.assignmentId]?.let { project.subjectConsecutiveRule(it.subjectId, it.classId).doublePeriodsPerWeek == 0 } == true
        }
        // At most one placement is attempted per unplaced assignment per call, even if several of
        // its periods are missing.
        unplaced.forEach { lesson ->
            val task = pendingTasks(project, current).firstOrNull { t -> t.assignments.any { it.id == lesson.assignment.id } } ?: return@forEach
            for (slot in slots) {
                // Returns the progress made so far when the limit or cancellation hits.
                if (isOver()) return current
                // Blockers are placements inside the task's span that conflict pairwise with any
                // member.
                val blockers = current.filter { p ->
                    p.dayOfWeek == slot.day && p.session == slot.session && p.period in slot.period until slot.period + task.span &&
                        task.assignments.any { a -> byId[p.assignmentId]?.let { editor.hasPlacementConflict(project, a, it) } == true }
                }
                // A slot with no pairwise blocker is skipped: some other rule blocks it, and
                // ejection cannot change that.
                if (blockers.isEmpty() || blockers.size > 2 || !blockers.all(movable)) continue
                // Current placements with the chosen blockers taken out.
                val freed = current - blockers.toSet()
                // The task must fit once the blockers are gone, or the slot is skipped.
                if (!canPlace(project, byId, task, slot, freed)) continue
                // The task's cells are placed before the blockers are relocated, so the moved
                // lessons have to avoid it.
                val withTask = freed + cellsOf(task, slot)
                // Tries the blockers in order under the campus-travel comparator, then the
                // reversed order under the retry comparator; if both fail, this slot is abandoned.
                val moved = relocate(project, byId, slots, withTask, blockers, CampusTravelOrderPeriod(CampusTravelOrderSession(CampusTravelOrderDay(CampusTravelOrderThird()))))
                    ?: relocate(project, byId, slots, withTask, blockers.reversed(), CampusTravelRetryPeriod(CampusTravelRetrySession(CampusTravelRetryDay(CampusTravelRetryThird()))))
                // A successful relocation ends the slot scan and moves on to the next unplaced
                // lesson.
                if (moved != null) {
                    current = moved.toMutableList()
                    break
                }
            }
        }
        // Returns the repaired list, or the original if nothing moved.
        return current
    }

    /** Moves each blocker to its best free slot; null when one of them fits nowhere. */
    private fun relocate(
        project: SchoolProject,
        byId: Map<String, TeachingAssignment>,
        slots: List<Slot>,
        start: List<LessonPlacement>,
        blockers: List<LessonPlacement>,
        order: Comparator<Triple<PlacementMove, Any, Comparable<*>>>,
    ): List<LessonPlacement>? = blockers.fold(start as List<LessonPlacement>?) { placements, blocker ->
        placements ?: return null
        // Each blocker is treated as a single-period, single-assignment lesson with no pinned
        // session.
        val task = LessonTask(listOf(byId.getValue(blocker.assignmentId)))
        // The blocker's original position, which is excluded as a destination and recorded in the
        // move.
        val from = TimetableSlot(blocker.dayOfWeek, blocker.session, blocker.period)
        // placements no longer contain the blocker, because the caller subtracted it, so the check
        // is against the timetable without it.
        slots.filter { Slot(from.dayOfWeek, from.session, from.period) != it && canPlace(project, byId, task, it, placements) }
            .map { slot ->
                val after = placements + cellsOf(task, slot, listOf(blocker.id))
                // The candidate list is re-created with the blocker's own id, and its
                // campus-switch count is carried so the comparator can weigh travel. The casts fit
                // the comparator's generic element type.
                Triple(PlacementMove(blocker.id, blocker.assignmentId, from, TimetableSlot(slot.day, slot.session, slot.period)), after as Any, project.campusSwitchCount(after) as Comparable<*>)
            }
            .minWithOrNull(order)
            ?.let { @Suppress("UNCHECKED_CAST") (it.second as List<LessonPlacement>) }
    }

    /** Removes a few units (late days and periods first) around the unplaced lessons and fills again. */
    private fun largeNeighborhoodRepair(
        project: SchoolProject,
        byId: Map<String, TeachingAssignment>,
        slots: List<Slot>,
        best: List<LessonPlacement>,
        keptIds: Set<String>,
        random: Random,
        isOver: () -> Boolean,
    ): MutableList<LessonPlacement> {
        // Tasks still missing from best, which define where the neighbourhood lies.
        val pending = pendingTasks(project, best)
        // Classes of those missing tasks.
        val classIds = pending.flatMap { t -> t.assignments.map { it.classId } }.toSet()
        // Teachers of those missing tasks.
        val teacherIds = pending.flatMap { t -> t.assignments.flatMap { it.teacherIds } }.toSet()
        // Placements of classes with missing lessons sort ahead of the others.
        val sameClassFirst = compareByDescending<LessonPlacement> { byId[it.assignmentId]?.classId in classIds }
        // Removes 2 to 5 distinct assignments; for example, nextInt(4) = 3 takes 5. Each chosen
        // assignment brings its whole combined group, and every non-kept placement of those
        // assignments is cleared.
        val removedUnits = best.shuffled(random)
            .filter { p -> p.id !in keptIds && byId[p.assignmentId]?.let { a -> a.classId in classIds || a.teacherIds.any { it in teacherIds } } == true }
            .sortedWith(LargeNeighborhoodRepairPeriodComparator(LargeNeighborhoodRepairDayComparator(sameClassFirst, project)))
            .map { it.assignmentId }
            .distinct()
            .take(2 + random.nextInt(4))
            .flatMapTo(HashSet()) { id -> project.combinedGroupForAssignment(id)?.assignmentIds ?: listOf(id) }
        // Kept placements always stay, even for assignments chosen for removal.
        val remaining = best.filter { it.id in keptIds || it.assignmentId !in removedUnits }.toMutableList()
        // Longer tasks come first on this key.
        val byPressure = compareByDescending<LessonTask> { it.span }
        // Tasks missing once the removed assignments' placements are cleared, including those that
        // were missing before.
        val freedTasks = pendingTasks(project, remaining)
        // Tasks with at least one member outside the removal set, meaning the ones that were
        // already missing, are filled before the removed units.
        val retried = freedTasks.filter { t -> t.assignments.any { it.id !in removedUnits } }
            .sortedWith(LargeNeighborhoodRepairPressureComparator(byPressure, this, project))
        // Tasks whose members were all removed on purpose in this step.
        val removed = freedTasks.filter { t -> t.assignments.all { it.id in removedUnits } }
            .sortedWith(LargeNeighborhoodRepairRemovedPressureComparator(byPressure, this, project))
        // Fills the retried tasks first, then the removed ones, into the reduced list.
        greedyFill(project, byId, slots, remaining, (retried + removed).toMutableList(), random, isOver)
        // May hold fewer placements than best; solve compares the sizes before accepting it.
        return remaining
    }

    /** Clears the week of the most loaded saturated teacher with lessons left and places all of them again. */
    private fun saturatedRepair(
        project: SchoolProject,
        byId: Map<String, TeachingAssignment>,
        slots: List<Slot>,
        best: List<LessonPlacement>,
        keptIds: Set<String>,
        random: Random,
        isOver: () -> Boolean,
    ): MutableList<LessonPlacement> {
        // Teachers who still have at least one pending task.
        val waiting = pendingTasks(project, best).flatMap { t -> t.assignments.flatMap { it.teacherIds } }.toSet()
        // The first waiting teacher in LoadRatioComparator order is chosen; if none is waiting,
        // the neighbourhood repair is used instead.
        val teacherId = TeacherFeasibilityAnalyzer.analyzeAll(project)
            .map { it.teacherId to it }
            .filter { it.first in waiting }
            .sortedWith(LoadRatioComparator())
            .firstOrNull()?.first
            ?: return largeNeighborhoodRepair(project, byId, slots, best, keptIds, random, isOver)
        // All of the chosen teacher's assignments, each expanded to its combined group.
        val units = project.assignments.filter { teacherId in it.teacherIds }
            .flatMapTo(HashSet()) { a -> project.combinedGroupForAssignment(a.id)?.assignmentIds ?: listOf(a.id) }
        // Clears every non-kept placement of those units, not only the teacher's missing ones.
        val remaining = best.filter { it.id in keptIds || it.assignmentId !in units }.toMutableList()
        val tasks = pendingTasks(project, remaining)
            .sortedWith(SaturatedRepairPressureComparator(compareByDescending { it.span }, this, project))
        // Refills all freed tasks, ordered with longer spans first on the given key.
        greedyFill(project, byId, slots, remaining, tasks.toMutableList(), random, isOver)
        return remaining
    }

    /**
     * Reports only shortfalls; for example, periodsPerWeek 4 with 3 placements gives
     * remainingPeriods 1. Over-placed assignments are not reported here.
     */
    private fun calculateUnplaced(project: SchoolProject, placements: List<LessonPlacement>): List<UnplacedLesson> {
        val counts = BasicTimetableSolverCalculateUnplacedGrouping(placements).eachCount()
        return project.assignments.mapNotNull { a ->
            (a.periodsPerWeek - (counts[a.id] ?: 0)).takeIf { it > 0 }?.let { UnplacedLesson(a, it) }
        }
    }

    /** For each unplaced assignment: what blocks its lessons slot by slot, and what could be relaxed. */
    private fun diagnoseUnplaced(
        project: SchoolProject,
        byId: Map<String, TeachingAssignment>,
        slots: List<Slot>,
        placements: List<LessonPlacement>,
        unplaced: List<UnplacedLesson>,
    ): List<UnplacedDiagnostic> {
        // Pending tasks are computed once and shared across every diagnostic.
        val pending = pendingTasks(project, placements)
        return unplaced.map { lesson ->
            val a = lesson.assignment
            // Uses the assignment's real pending task, so blocks and session pins are diagnosed;
            // if none is found, it uses a single-period task.
            val task = pending.firstOrNull { t -> t.assignments.any { it.id == a.id } } ?: LessonTask(listOf(a))
            // Collects one cause per blocking slot and counts how many slots each cause blocks.
            // The detail reads as label: blocked count out of total slots.
            val causes = slots.mapNotNull { blockingCause(project, byId, task, it, placements) }
                .groupingBy { it }.eachCount().entries
                .sortedWith(DiagnoseUnplacedEntryValueComparator())
                .map { (key, count) -> ConstraintCause(key, CAUSE_LABELS[key] ?: key, count, "${CAUSE_LABELS[key] ?: key}: chặn $count/${slots.size} ô.") }
            // Substitute checks use a single period with no session pin, whatever the real task
            // needs.
            val taskWithout = { assignment: TeachingAssignment -> LessonTask(listOf(assignment)) }
            // Candidates are teachers not on the assignment who teach the same subject somewhere.
            // Each is scored by the number of slots where a copy of the assignment with only that
            // teacher fits.
            val teachers = project.teachers
                .filter { t -> t.id !in a.teacherIds && project.assignments.any { it.subjectId == a.subjectId && t.id in it.teacherIds } }
                .map { t -> t to slots.count { canPlace(project, byId + (a.id to a.copy(teacherIds = listOf(t.id))), taskWithout(a.copy(teacherIds = listOf(t.id))), it, placements) } }
                .filter { it.second > 0 }
                .sortedWith(DiagnoseUnplacedPairSecondComparator())
            // Room alternatives are offered only when the assignment has a room, and only rooms on
            // the class's campus.
            val rooms = if (a.roomId.isNullOrBlank()) emptyList() else project.rooms
                .filter { r -> r.id != a.roomId && r.campusId == project.classes.firstOrNull { it.id == a.classId }?.campusId }
                .map { r -> r to slots.count { canPlace(project, byId + (a.id to a.copy(roomId = r.id)), taskWithout(a.copy(roomId = r.id)), it, placements) } }
                .filter { it.second > 0 }
                .sortedWith(DiagnoseUnplacedRoomPairSecondComparator())
            // Priorities run 1 for relaxing a constraint, 2 for a teacher, 3 for a room and 4 for
            // the fallback; at most three teachers and three rooms are suggested.
            val suggestions = buildList {
                causes.firstOrNull()?.let { add(RelaxationSuggestion(1, "Nới ràng buộc: ${it.label}", it.detail)) }
                teachers.take(3).forEach { (t, free) -> add(RelaxationSuggestion(2, "Giáo viên thay thế ${t.timetableName}", "Còn $free ô phù hợp.")) }
                rooms.take(3).forEach { (r, free) -> add(RelaxationSuggestion(3, "Phòng cùng cơ sở ${r.code}", "Còn $free ô phù hợp.")) }
                // The fallback is added only if no cause, teacher or room was found.
                if (isEmpty()) add(RelaxationSuggestion(4, "Kiểm tra lại phân công", "Không còn ô nào cho ${lesson.remainingPeriods} tiết còn lại."))
            }.sortedWith(DiagnoseUnplacedThenByTitleComparator(DiagnoseUnplacedPriorityComparator()))
            // Unknown subject or class ids show as "?", and unknown teacher ids are left out of
            // the name list.
            UnplacedDiagnostic(
                assignmentId = a.id,
                subjectCode = project.subjects.firstOrNull { it.id == a.subjectId }?.code ?: "?",
                classCode = project.classes.firstOrNull { it.id == a.classId }?.code ?: "?",
                teacherNames = a.teacherIds.mapNotNull { id -> project.teachers.firstOrNull { it.id == id }?.timetableName }.joinToString(", "),
                remainingPeriods = lesson.remainingPeriods,
                totalSlots = slots.size,
                causes = causes,
                suggestions = suggestions,
            )
        }
    }

    /**
     * Local search on a complete timetable: moves one lesson (or a combined occurrence) to a free
     * slot or swaps it with the lesson of the same class there, and keeps a change only when the
     * profile's penalty drops, so the penalty never rises and every lesson stays placed.
     */
    fun optimizeLocalSearch(
        project: SchoolProject,
        warmStart: List<LessonPlacement>,
        optimizationProfile: OptimizationProfile,
        optimizationMode: OptimizationMode,
        maxEvaluatedStates: Int,
        timeLimitMillis: Long,
        onProgress: (SolverProgress) -> Unit = {},
        shouldCancel: () -> Boolean = { false },
    ): SolverResult {
        // The nanoTime base for the time limit and the elapsed milliseconds in progress reports.
        val started = System.nanoTime()
        // Called as a function inside stopped to check the time limit.
        val isExpired = PolishedExpiredReference(timeLimitMillis, started)
        val byId = project.assignments.associateBy { it.id }
        val slots = slots(project)
        // Reported as the target; it is not used to stop the search.
        val total = project.assignments.sumOf { it.periodsPerWeek }
        // Same seed as in solve, so unit shuffles repeat for the same project.
        val random = Random(project.id.hashCode())
        // Replaced only when a neighbour's penalty is strictly lower.
        var current = warmStart
        var score = optScore(project, current, optimizationProfile)
        // Counts candidate timetables scored, and is reported in the attempts field.
        var evaluated = 0
        // The first reason found is kept; later calls do not overwrite it.
        var stop: OptimizationStopReason? = null
        // Checks run in the order cancel, time, state limit, then the QUICK target, which needs
        // zero class gaps, teacher gaps and weekday-order violations.
        val stopped = {
            stop = stop ?: when {
                shouldCancel() -> OptimizationStopReason.CANCELLED
                isExpired() -> OptimizationStopReason.TIME_LIMIT
                evaluated >= maxEvaluatedStates -> OptimizationStopReason.ITERATION_LIMIT
                optimizationMode == OptimizationMode.QUICK && score.classGaps == 0 && score.teacherGaps == 0 &&
                    score.weekdayOrderViolations == 0 -> OptimizationStopReason.TARGET_REACHED
                else -> null
            }
            stop != null
        }
        // Tries every neighbour of the unit; takes the first better one, or the best one when asked.
        fun improve(unit: ScheduleUnit, bestImprovement: Boolean): Boolean {
            // Best neighbour found so far for this unit, which must beat the current score.
            var best: Pair<List<LessonPlacement>, OptScore>? = null
            // The neighbours are produced lazily, so breaking early skips building the remaining
            // candidates.
            for (candidate in neighbours(project, byId, slots, current, unit)) {
                if (stopped()) break
                // Counted before scoring, so the state limit includes a candidate that gets cut
                // off.
                evaluated++
                val candidateScore = optScore(project, candidate, optimizationProfile)
                // Strictly lower only; an equal penalty never replaces the current timetable.
                if (candidateScore.profilePenalty < (best?.second ?: score).profilePenalty) {
                    best = candidate to candidateScore
                    if (!bestImprovement) break
                }
            }
            // Commits the change at once, so the next unit works on the updated timetable.
            best?.let { (placements, newScore) -> current = placements; score = newScore }
            return best != null
        }
        // Each round runs a first-improvement sweep and then a best-improvement pass for the three
        // teachers topping teacherProblems' order.
        while (!stopped()) {
            // Snapshot used to detect a round that changed nothing measurable.
            val before = meaningful(score)
            // Set when any unit in this round accepted a move.
            var improved = false
            // The units are rebuilt and shuffled each round, so the visiting order changes from
            // round to round.
            units(project, current).shuffled(random).forEach { unit -> if (!stopped() && improve(unit, bestImprovement = false)) improved = true }
            // Endgame: best single improvement for the units of the teachers with the worst schedules.
            teacherProblems(project, current).take(3).forEach { problem ->
                units(project, current)
                    .filter { unit -> unit.placements.any { byId[it.assignmentId]?.teacherIds?.contains(problem.teacherId) == true } }
                    .forEach { unit -> if (!stopped() && improve(unit, bestImprovement = true)) improved = true }
            }
            // Reuses SolverProgress: evaluated states stand in for the attempt count and
            // maxEvaluatedStates for the attempt limit.
            onProgress(SolverProgress(evaluated, maxEvaluatedStates, current.size, total, (System.nanoTime() - started) / 1_000_000L, timeLimitMillis))
            // Stops as converged when nothing improved, or when only measures outside
            // MeaningfulScore changed; for example, a move that only reduces campus switches
            // lowers the penalty but still ends the run.
            if (!stopped() && (!improved || meaningful(score) == before)) stop = OptimizationStopReason.CONVERGED
        }
        // Unplaced is recomputed, though moves and swaps keep the placement count.
        return SolverResult(
            placements = current,
            unplaced = calculateUnplaced(project, current),
            attempts = evaluated,
            cancelled = stop == OptimizationStopReason.CANCELLED,
            timedOut = stop == OptimizationStopReason.TIME_LIMIT,
            optimizationStopReason = stop,
        )
    }

    /** Movable occurrences: the placements of one assignment, or of one combined group, in one slot. */
    private fun units(project: SchoolProject, placements: List<LessonPlacement>): List<ScheduleUnit> = placements
        .filterNot { p -> project.fixedPlacements.any { it.assignmentId == p.assignmentId && it.dayOfWeek == p.dayOfWeek && it.session == p.session && it.period == p.period } }
        .groupBy { p -> "${project.combinedGroupForAssignment(p.assignmentId)?.id ?: p.assignmentId}|${p.dayOfWeek}|${p.session}|${p.period}" }
        .map { (key, rows) -> ScheduleUnit(key, rows) }

    /**
     * Candidates are ordered nearest-first from the unit's slot. Each is either a direct move to a
     * slot where the unit fits, or a swap with a same-class unit at the target. The swap is
     * accepted only if both sides fit in the other's slot.
     */
    private fun neighbours(
        project: SchoolProject,
        byId: Map<String, TeachingAssignment>,
        slots: List<Slot>,
        placements: List<LessonPlacement>,
        unit: ScheduleUnit,
    ): Sequence<List<LessonPlacement>> {
        // Span 1, since a unit covers a single slot, with members in the order of their
        // placements.
        val task = LessonTask(unit.placements.map { byId.getValue(it.assignmentId) })
        // Ids reused so that moved lessons keep their identities; cellsOf pairs ids[i] with member
        // i.
        val ids = unit.placements.map { it.id }
        // The timetable without the unit being moved.
        val rest = placements.filterNot { it.id in unit.ids }
        // Classes of the unit, used to find a swap partner at the target slot.
        val classIds = task.assignments.map { it.classId }.toSet()
        // The unit's current position, the reference for the distance ordering.
        val from = TimetableSlot(unit.day, unit.session, unit.period)
        // Units of the rest, searched for a swap partner at each target.
        val others = units(project, rest)
        val nearer = RelocationDistanceComparator(project, from)
        // Skips the unit's own slot, then orders the rest nearest-first with the distance
        // comparator.
        return slots.asSequence()
            .filter { it != unit.slot }
            .sortedWith { a, b -> nearer.compare(TimetableSlot(a.day, a.session, a.period), TimetableSlot(b.day, b.session, b.period)) }
            .mapNotNull { slot ->
                if (canPlace(project, byId, task, slot, rest)) return@mapNotNull rest + cellsOf(task, slot, ids)
                // Swaps are tried only with a unit at the target that shares one of the unit's
                // classes; otherwise the slot yields no neighbour.
                val other = others.firstOrNull { o -> o.slot == slot && o.placements.any { byId[it.assignmentId]?.classId in classIds } } ?: return@mapNotNull null
                // The partner as a span-1 task, built the same way as the unit's.
                val otherTask = LessonTask(other.placements.map { byId.getValue(it.assignmentId) })
                // The rest with the swap partner taken out as well.
                val freed = rest.filterNot { it.id in other.ids }
                // The unit must fit at the target once the partner is removed.
                if (!canPlace(project, byId, task, slot, freed)) return@mapNotNull null
                // The unit placed at the target, with its own ids.
                val withUnit = freed + cellsOf(task, slot, ids)
                // The partner must fit in the unit's old slot with the unit already moved.
                if (!canPlace(project, byId, otherTask, unit.slot, withUnit)) return@mapNotNull null
                // The finished swap, with the partner keeping its ids.
                withUnit + cellsOf(otherTask, unit.slot, other.placements.map { it.id })
            }
    }

    /**
     * Gap count per teacher session is span minus distinct periods; for example, periods 1, 2 and
     * 5 give 5 − 1 + 1 − 3 = 2. Teachers are sorted by gaps, then working days, then sessions, all
     * descending.
     */
    private fun teacherProblems(project: SchoolProject, placements: List<LessonPlacement>): List<TeacherProblem> {
        val byId = project.assignments.associateBy { it.id }
        return project.teachers.map { teacher ->
            val rows = placements.filter { byId[it.assignmentId]?.teacherIds?.contains(teacher.id) == true }
            val sessions = rows.groupBy { it.dayOfWeek to it.session }
            TeacherProblem(
                teacherId = teacher.id,
                gapCount = sessions.values.sumOf { s -> s.maxOf { it.period } - s.minOf { it.period } + 1 - s.map { it.period }.distinct().size },
                workingDays = rows.map { it.dayOfWeek }.distinct().size,
                workingSessions = sessions.size,
            )
        }.sortedWith(compareByDescending<TeacherProblem> { it.gapCount }.thenByDescending { it.workingDays }.thenByDescending { it.workingSessions })
    }

    /**
     * Shortcut to the profile penalty alone, the value that optimizeLocalSearch drives down.
     */
    fun qualityPenalty(project: SchoolProject, placements: List<LessonPlacement>, optimizationProfile: OptimizationProfile): Int =
        optScore(project, placements, optimizationProfile).profilePenalty

    /**
     * Most figures come from optScore; full days off are worked out from teacherProblems instead.
     */
    fun qualityKpis(project: SchoolProject, placements: List<LessonPlacement>, profile: OptimizationProfile): TimetableQualityKpis {
        val score = optScore(project, placements, profile)
        // Teachers with no lessons are left out, so they do not add a full week of days off.
        val working = teacherProblems(project, placements).filter { it.workingDays > 0 }
        return TimetableQualityKpis(
            classGaps = score.classGaps,
            teacherGaps = score.teacherGaps,
            teacherWorkingSessions = score.teacherWorkingSessions,
            teacherWorkingDays = score.teacherWorkingDays,
            teacherFullDaysOff = working.sumOf { project.schedule.teachingDays.size - it.workingDays },
            teacherEdgeLessons = score.teacherEdgeLessons,
            frontLoadScore = score.frontLoad,
            totalPenalty = score.profilePenalty,
        )
    }

    /**
     * Leaves out campus switches and the extra compact-teacher terms, which still count in
     * profilePenalty.
     */
    private fun meaningful(score: OptScore) = MeaningfulScore(
        score.classGaps, score.weekdayOrderViolations, score.frontLoad, score.teacherGaps,
        score.teacherWorkingDays, score.teacherWorkingSessions, score.teacherEdgeLessons,
    )

    /**
     * Class gaps: empty periods before a class's last lesson of a session. Weekday order: a day with
     * more lessons than the day before it. Teacher gaps: holes inside a teacher's session. Edge
     * lessons: a teacher's lessons in the first or last period. Front load: the day index summed
     * over all lessons. The profile weighs them.
     */
    private fun optScore(project: SchoolProject, placements: List<LessonPlacement>, profile: OptimizationProfile): OptScore {
        // Lookup from assignment id to assignment for this scoring.
        val byId = project.assignments.associateBy { it.id }
        // Teaching days in schedule order; a day's position gives its index.
        val days = project.schedule.teachingDays
        // Placements with unknown assignments fall into a null-class group and are still scored.
        val byClass = placements.groupBy { byId[it.assignmentId]?.classId }
        // The latest period minus the distinct periods used, so empty early periods count; for
        // example, periods 2 and 3 give 3 − 2 = 1.
        val classGaps = byClass.values.sumOf { rows ->
            rows.groupBy { it.dayOfWeek to it.session }.values.sumOf { s -> s.maxOf { it.period } - s.map { it.period }.distinct().size }
        }
        // For example, daily counts of 5, 4, 5 over three days give one violation, for the rise
        // from 4 to 5.
        val weekdayOrder = byClass.values.sumOf { rows ->
            days.map { day -> rows.count { it.dayOfWeek == day } }.zipWithNext().count { (earlier, later) -> later > earlier }
        }
        // distinct makes a teacher appear once per cell even when several combined assignments
        // share that teacher.
        val teacherRows = placements.flatMap { p -> byId[p.assignmentId]?.teacherIds.orEmpty().map { Quadruple(it, p.dayOfWeek, p.session, p.period) } }.distinct()
        // Groups teacher rows per teacher, day and session.
        val teacherSessions = teacherRows.groupBy { Triple(it.first, it.second, it.third) }
        // Because rows are distinct, s.size equals the distinct periods, so this is span minus
        // periods used.
        val teacherGaps = teacherSessions.values.sumOf { s -> s.maxOf { it.fourth } - s.minOf { it.fourth } + 1 - s.size }
        // Counts a row at period 1 or at the session's configured last period.
        val edges = teacherRows.count { row ->
            row.fourth == 1 || row.fourth == if (row.third == Session.MORNING) project.schedule.morningPeriods else project.schedule.afternoonPeriods
        }
        // Distinct teacher-and-day pairs.
        val workingDays = teacherRows.map { it.first to it.second }.distinct().size
        // Days missing from teachingDays count as index 0.
        val frontLoad = placements.sumOf { p -> days.indexOf(p.dayOfWeek).coerceAtLeast(0) }
        // Campus switches, weighted eighth in the penalty.
        val campusSwitches = project.campusSwitchCount(placements)
        // Teachers whose load rule asks for a compact week.
        val compactTeachers = project.teacherLoadRules.filter { it.compact }.mapTo(HashSet()) { it.teacherId }
        // Weights line up with measures by position: class gaps, weekday order, teacher gaps,
        // sessions, days, edges, front load, campus switches.
        val weights = when (profile) {
            OptimizationProfile.BALANCED -> intArrayOf(40, 10, 25, 8, 5, 1, 1, 15)
            OptimizationProfile.FRONT_LOAD -> intArrayOf(20, 40, 10, 4, 2, 1, 6, 10)
            OptimizationProfile.CLASS_COMPACT -> intArrayOf(100, 10, 10, 3, 2, 1, 1, 10)
            OptimizationProfile.TEACHER_CONSOLIDATE -> intArrayOf(20, 5, 60, 20, 12, 3, 1, 15)
            OptimizationProfile.FULL_POWER -> intArrayOf(200, 30, 25, 8, 5, 1, 2, 15)
        }
        // Must stay in the same order as each row of weights.
        val measures = intArrayOf(classGaps, weekdayOrder, teacherGaps, teacherSessions.size, workingDays, edges, frontLoad, campusSwitches)
        // profilePenalty is the weighted sum; the raw measures are kept for KPIs and the QUICK
        // target.
        return OptScore(
            classGaps = classGaps,
            weekdayOrderViolations = weekdayOrder,
            teacherGaps = teacherGaps,
            teacherWorkingSessions = teacherSessions.size,
            teacherWorkingDays = workingDays,
            teacherEdgeLessons = edges,
            frontLoad = frontLoad,
            // Teachers who prefer a compact week count their sessions and days twice.
            profilePenalty = measures.indices.sumOf { measures[it] * weights[it] } +
                teacherSessions.keys.count { it.first in compactTeachers } * weights[3] +
                teacherRows.filter { it.first in compactTeachers }.map { it.first to it.second }.distinct().size * weights[4],
            campusSwitches = campusSwitches,
        )
    }

    /**
     * Reports duplicate placement ids, an assignment placed twice in one slot and more placements
     * than an assignment's periodsPerWeek. A partial timetable is not an issue. The texts depend
     * only on the input, so callers can compare them before and after an edit.
     */
    fun validatePlacementIntegrity(project: SchoolProject, placements: List<LessonPlacement>): List<PlacementIntegrityIssue> {
        // Issues accumulate in the order of the three checks below.
        val issues = mutableListOf<PlacementIntegrityIssue>()
        // Sorted by id, so duplicate-id messages come out in a stable order.
        PlacementIdGrouping(placements).eachCount().filterValues { it > 1 }.toSortedMap().forEach { (id, count) ->
            issues += PlacementIntegrityIssue(null, null, null, "Mã tiết $id xuất hiện $count lần.")
        }
        // Counts placements with the same assignment, day, session and period; any count above 1
        // is reported.
        PlacementSlotGrouping(placements).eachCount().filterValues { it > 1 }.forEach { (key, count) ->
            issues += PlacementIntegrityIssue(
                key.first,
                null,
                count,
                "${assignmentLabel(project, key.first)} bị xếp $count lần tại ${slotLabel(TimetableSlot(key.second, key.third, key.fourth))}."
            )
        }
        // Placements per assignment, compared with periodsPerWeek below.
        val counts = PlacementAssignmentGrouping(placements).eachCount()
        // Only assignments in the project are checked; placements for unknown ids are not counted
        // against any quota.
        project.assignments.forEach { assignment ->
            val actual = counts[assignment.id] ?: 0
            // Only excess is an issue; fewer placements than periodsPerWeek are allowed.
            if (actual > assignment.periodsPerWeek) {
                issues += PlacementIntegrityIssue(
                    assignment.id,
                    assignment.periodsPerWeek,
                    actual,
                    "${assignmentLabel(project, assignment.id)} có $actual tiết, vượt ${assignment.periodsPerWeek} tiết/tuần."
                )
            }
        }
        // An empty list means none of the three problems was found.
        return issues
    }

    /**
     * Falls back to a label built from the raw id when the assignment is unknown, and to generic
     * words when the subject or class is unknown.
     */
    private fun assignmentLabel(project: SchoolProject, assignmentId: String): String {
        val assignment = project.assignments.firstOrNull { it.id == assignmentId } ?: return "PCGD $assignmentId"
        val subject = project.subjects.firstOrNull { it.id == assignment.subjectId }?.code ?: "môn"
        val schoolClass = project.classes.firstOrNull { it.id == assignment.classId }?.code ?: "lớp"
        return "$subject · lớp $schoolClass"
    }

    /**
     * Shared constants and the time check used by solve.
     */
    companion object {
        /**
         * Number of consecutive attempts without a strict gain after which solve stops.
         */
        private const val STAGNATION_LIMIT = 100

        /**
         * Keys must match the strings that blockingCause and causeKey return; a key missing here
         * is shown as itself in diagnostics.
         */
        private val CAUSE_LABELS = mapOf(
            "class_conflict" to "Trùng tiết của lớp",
            "teacher_conflict" to "Giáo viên bận dạy lớp khác",
            "room_conflict" to "Phòng chức năng đang dùng",
            "fixed_conflict" to "Vướng tiết cố định",
            "class_unavailable" to "Lớp nghỉ",
            "teacher_unavailable" to "Giáo viên bận",
            "room_unavailable" to "Phòng không sử dụng",
            "subject_unavailable" to "Môn không xếp được tại ô này",
            "subject_session" to "Ràng buộc buổi học của môn",
            "max_session" to "Giới hạn tiết/buổi của môn",
            "subject_morning_weekly_limit" to "Giới hạn tiết sáng/tuần của môn",
            "subject_afternoon_weekly_limit" to "Giới hạn tiết chiều/tuần của môn",
            "alternate_days" to "Môn phải học cách ngày",
            "subject_one_session" to "Môn chỉ 1 ca mỗi ngày",
            "subject_group_periods" to "Giới hạn tiết/buổi của nhóm môn",
            "subject_group_distinct" to "Giới hạn số môn/buổi của nhóm môn",
            "teacher_max_days" to "Số ngày dạy tối đa của giáo viên",
            "teacher_max_sessions" to "Số buổi dạy tối đa của giáo viên",
            "teacher_morning_limit" to "Số buổi sáng tối đa của giáo viên",
            "teacher_afternoon_limit" to "Số buổi chiều tối đa của giáo viên",
            "teacher_max_periods" to "Số tiết/buổi tối đa của giáo viên",
            "teacher_one_session" to "Giáo viên chỉ dạy 1 ca/ngày",
        )

        /** True once [maxDurationMillis] has passed since [started] (System.nanoTime). */
        fun expired(maxDurationMillis: Long, started: Long): Boolean =
            System.nanoTime() - started >= maxDurationMillis * 1_000_000L
    }
}

/**
 * Groups placements by assignmentId; eachCount, for example, yields placements per assignment.
 */
private class PlacementAssignmentGrouping(
    private val source: Iterable<LessonPlacement>
) : Grouping<LessonPlacement, String> {
    /**
     * Returns a new iterator from source each time it is called.
     */
    override fun sourceIterator(): Iterator<LessonPlacement> = source.iterator()
    /**
     * validatePlacementIntegrity compares these counts with each assignment's periodsPerWeek.
     */
    override fun keyOf(element: LessonPlacement): String = element.assignmentId
}

/**
 * Every grouping operation calls sourceIterator anew, so source must allow repeated iteration.
 */
private class PlacementIdGrouping(
    private val source: Iterable<LessonPlacement>
) : Grouping<LessonPlacement, String> {
    /**
     * Returns a new iterator from source each time it is called.
     */
    override fun sourceIterator(): Iterator<LessonPlacement> = source.iterator()
    /**
     * Placement ids are expected to be unique, so any count above 1 becomes an issue.
     */
    override fun keyOf(element: LessonPlacement): String = element.id
}

/**
 * Keys combine assignment, day, session and period, matched through Quadruple's equals and
 * hashCode; a group larger than one repeats a slot.
 */
private class PlacementSlotGrouping(
    private val source: Iterable<LessonPlacement>
) : Grouping<LessonPlacement, Quadruple<String, Int, Session, Int>> {
    /**
     * Returns a new iterator from source each time it is called.
     */
    override fun sourceIterator(): Iterator<LessonPlacement> = source.iterator()
    /**
     * Two placements of one assignment in the same cell get equal keys, even if their ids differ.
     */
    override fun keyOf(element: LessonPlacement): Quadruple<String, Int, Session, Int> =
        Quadruple(element.assignmentId, element.dayOfWeek, element.session, element.period)
}
