package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.SubjectSessionMode
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.effectiveMaxPeriodsPerSession
import com.evvilor.tuantkb.domain.effectiveSubjectSessionRule
import com.evvilor.tuantkb.domain.subjectClassRule
import com.evvilor.tuantkb.domain.subjectUnavailableAt
import com.evvilor.tuantkb.domain.teacherLoadRule
import kotlin.jvm.internal.Ref
import kotlin.math.abs

class TimetableEditor {

    // Candidate slot filter for relocation: skips the source and the insert target.
    private fun isOtherThanSourceAndInsertTarget(
        source: TimetableSlot,
        insertTarget: TimetableSlot,
        slot: TimetableSlot
    ): Boolean {
        return slot != source && slot != insertTarget
    }

    private fun isBeforeDeadline(deadline: Long, slot: TimetableSlot): Boolean {
        // deadline is an absolute System.nanoTime value, not a duration.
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

    private fun tryAtomicRelocationReject(
        reasons: LinkedHashSet<String>,
        rejectionCounts: LinkedHashMap<String, Int>,
        reason: String
    ) {
        reasons.add(reason)
        rejectionCounts[reason] = (rejectionCounts[reason] ?: 0) + 1
    }

    private fun tryAtomicRelocationOccurrence(
        occurrences: Map<String, Set<String>>,
        id: String
    ): Set<String> {
        // getValue throws if the id has no entry, so every id must be present in occurrences.
        return occurrences.getValue(id)
    }

    private fun tryAtomicRelocationLocked(
        byId: Map<String, LessonPlacement>,
        project: SchoolProject,
        ids: Set<String>
    ): Boolean {
        return ids.any { id ->
            val row = byId.getValue(id)
            // The group is locked if any of its rows is fixed in its current slot.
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
        // A placement whose assignment is not in the map counts as conflicting, so unknown rows
        // are never moved next to others.
        val a = assignments[left.assignmentId] ?: return true
        val b = assignments[right.assignmentId] ?: return true
        // The key is an ordered pair, so (a, b) and (b, a) are computed and cached separately.
        return conflicts.getOrPut(a.id to b.id) { hasPlacementConflict(project, a, b) }
    }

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

    private fun tryAtomicRelocationAllowed(
        assignments: Map<String, TeachingAssignment>,
        project: SchoolProject,
        placements: List<LessonPlacement>,
        slot: TimetableSlot
    ): Boolean {
        // canMovePlacementTo gets an empty list, which keeps this a static check against no other
        // placements; clashes are checked elsewhere.
        return placements.all {
            // This return leaves tryAtomicRelocationAllowed itself, so one unknown assignment
            // rejects the slot for the whole group.
            val assignment = assignments[it.assignmentId] ?: return false
            val mode = effectiveSubjectSessionRule(project, assignment).mode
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
        // The filter runs only the first time a group is seen, so staticRejected and the rejection
        // reasons count each group's rejected slots once.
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
            // Periods are a set, so a slot.period already in use adds nothing. For example, cap 3,
            // used {1, 2, 3} and slot 4 gives 4 - 3 = 1, which adds 300 for that teacher.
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
            // The proposed row is counted as one more period. For example, cap 2 with 2 already in
            // the session adds 300.
            penalty += (used + 1 - cap).coerceAtLeast(0) * 300
            val rule = project.subjectClassRule(a.subjectId, a.classId)
            // Rows listed in removed are ignored because they are the ones being moved away. This
            // adds 600 once per proposed row, however many neighbours match.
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
            // Another session of the same class and subject on the same day adds 600.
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

    private fun tryAtomicRelocationMovesFor(
        byId: Map<String, LessonPlacement>,
        rows: List<LessonPlacement>
    ): List<PlacementMove> {
        return rows.mapNotNull { row ->
            val before = byId.getValue(row.id)
            // Rows left in their own slot produce no move.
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
        // Periods are kept per teacher, day and session as a set, so two rows in the same period
        // use one unit of the cap.
        val teacherSlots = HashMap<Triple<String, Int, Session>, MutableSet<Int>>()
        val subjectCounts = HashMap<Pair<Pair<String, String>, Pair<Int, Session>>, Int>()
        val subjectDays = HashMap<Pair<String, String>, MutableSet<Int>>()
        for (row in rows) {
            val a = assignments[row.assignmentId] ?: return true
            for (teacher in a.teacherIds) {
                val cap = teacherCaps[teacher] ?: continue
                val used = teacherSlots.getOrPut(Triple(teacher, row.dayOfWeek, row.session)) { HashSet() }
                used.add(row.period)
                // Adding rows can never bring this back under the cap, so the first excess is
                // final.
                if (used.size > cap) {
                    return true
                }
            }
            val scope = a.classId to a.subjectId
            val key = scope to (row.dayOfWeek to row.session)
            val count = (subjectCounts[key] ?: 0) + 1
            subjectCounts[key] = count
            // When there is no class and subject cap, the assignment's own maxPeriodsPerSession is
            // used.
            if (count > (subjectCaps[scope] ?: a.maxPeriodsPerSession)) {
                return true
            }
            if (alternateScopes.contains(scope)) {
                val days = subjectDays.getOrPut(scope) { HashSet() }
                // The day is added after the check, so repeats on the same day pass and only
                // neighbouring days fail, whatever the row order.
                if (days.contains(row.dayOfWeek - 1) || days.contains(row.dayOfWeek + 1)) {
                    return true
                }
                days.add(row.dayOfWeek)
            }
        }
        return false
    }
}
