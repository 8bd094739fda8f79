package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.subjectConsecutiveRule

class TimetableEditor {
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
        // Insertion order is kept so the ejected ids and messages follow the order of the moves.
        val ejected = linkedSetOf<String>()
        val messages = linkedSetOf<String>()

        moves.map { it.assignmentId }.distinct().forEach { assignmentId ->
            val assignment = assignments[assignmentId] ?: return@forEach
            val rule = subjectConsecutiveRule(project, assignment.subjectId, assignment.classId)
            val blockLength = rule.blockLength.coerceIn(2, 3)
            // Caps the rule at what the weekly periods can hold. For example, 5 periods with block
            // length 2 allow at most 2 blocks.
            val requiredBlocks = rule.doublePeriodsPerWeek.coerceIn(0, assignment.periodsPerWeek / blockLength)
            if (requiredBlocks <= 0) return@forEach
            val assignmentRows = proposed.filter {
                it.assignmentId == assignment.id && it.id !in ejected
            }
            // Rows already ejected for another assignment, or not yet placed, make the count
            // short. The assignment is then skipped rather than judged on partial data.
            if (assignmentRows.size < assignment.periodsPerWeek) return@forEach
            val before = consecutiveBlockInfo(assignmentRows, blockLength)
            val missingBlocks = (requiredBlocks - before.first).coerceAtLeast(0)
            if (missingBlocks <= 0) return@forEach
            // For example, 1 missing block of length 3 sends 3 rows back.
            val neededTiets = missingBlocks * blockLength
            // Moved rows first, then rows outside existing blocks, then by slot order.
            val candidates = assignmentRows
                .filter { it.id !in protectedPlacementIds }
                .filterNot { isFixed(project, it.assignmentId, it.toSlot()) }
                .sortedWith(
                    compareByDescending<LessonPlacement> { it.id in movedIds }
                        .thenBy { placement -> before.second.contains(placement.id) }
                        .thenBy { it.dayOfWeek.code }
                        .thenBy { it.session.ordinal }
                        .thenBy { it.period },
                )
            // If too few rows are movable, nothing is ejected for this assignment. A partial
            // ejection could not restore the blocks.
            if (candidates.size < neededTiets) return@forEach
            val selected = candidates.take(neededTiets)
            ejected.addAll(selected.map { it.id })
            val subjectCode = project.subjects.firstOrNull { it.id == assignment.subjectId }?.code ?: "?"
            val classCode = project.classes.firstOrNull { it.id == assignment.classId }?.code ?: "?"
            val slotText = selected.joinToString(", ") { slotLabel(it.toSlot()) }
            messages += "Tạm đưa $neededTiets tiết $subjectCode lớp $classCode ($slotText) về Chưa xếp để giữ yêu cầu $requiredBlocks block × $blockLength tiết liền; bấm Xếp lại để TuanTKB ghép block lại."
        }
        return ConstraintPreservingEjectionPlan(ejected, messages.toList())
    }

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
            // Greedy scan for non-overlapping runs of consecutive periods. A found block skips its
            // whole length. With periods 1,2,3,4 and length 2, it counts two blocks. With 1,2,3,
            // it counts one, and period 3 stays unused.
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

    private fun isFixed(project: SchoolProject, assignmentId: String, slot: TimetableSlot): Boolean =
        project.fixedPlacements.any {
            it.assignmentId == assignmentId &&
                it.dayOfWeek == slot.dayOfWeek &&
                it.session == slot.session &&
                it.period == slot.period
        }

    private fun validateTarget(project: SchoolProject, target: TimetableSlot): List<String> = buildList {
        if (target.dayOfWeek !in project.schedule.teachingDays) {
            add("${slotLabel(target)} không thuộc các ngày học đã khai báo.")
        }
        val maxPeriod = when (target.session) {
            Session.MORNING -> project.schedule.morningPeriods
            // When there is no afternoon session, the range 1..0 is empty, so every afternoon
            // period is rejected.
            Session.AFTERNOON -> if (project.schedule.hasAfternoonSession) project.schedule.afternoonPeriods else 0
        }
        if (target.period !in 1..maxPeriod) {
            add("${slotLabel(target)} nằm ngoài cấu hình tuần học.")
        }
    }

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
}
