package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.effectiveMaxPeriodsPerSession
import com.evvilor.tuantkb.domain.teacherLoadRule

object TimetableEditor {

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

        // Every selected id must be in byId, or getValue throws. Assignment ids missing from the
        // map are dropped.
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
            val rule = teacherLoadRule(project, teacherId)
            val cap = rule.maxPeriodsPerSession ?: continue

            fun teacherRows(source: List<LessonPlacement>): List<LessonPlacement> = source
                .filter { row ->
                    assignments[row.assignmentId]
                        ?.teacherIds
                        .orEmpty()
                        .contains(teacherId)
                }

            // Inserted rows are left out of the baseline, so any overload they cause counts as
            // new.
            val before = teacherRows(original.filterNot { it.id in insertedIds })
                .groupBy { row ->
                    row.dayOfWeek to row.session
                }
            val after = teacherRows(rows)
                .groupBy { row ->
                    row.dayOfWeek to row.session
                }

            for ((key, group) in after) {
                // Teacher load counts distinct periods, so two rows in the same period count once.
                // The class/subject check below counts rows instead. With cap 3, a session that
                // had 4 periods and still has 4 is not reported; if it grows to 5, it is.
                val preexisting = before[key].orEmpty().map { it.period }.distinct().size
                val count = group.map { it.period }.distinct().size
                if (count > cap && count > preexisting) {
                    // The whole session group is added, including rows that did not move.
                    contributingIds += group.map { it.id }
                }
            }
        }

        for ((classId, subjectId) in affectedSubjects) {
            val relatedAssignments = assignments.values.filter {
                it.classId == classId && it.subjectId == subjectId
            }
            // The strictest effective cap among assignments sharing this class and subject
            // applies.
            val cap = relatedAssignments
                .minOfOrNull { assignment ->
                    effectiveMaxPeriodsPerSession(project, assignment)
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

        // Each contributing row is mapped to its occurrence group, and each group is returned
        // once, in first-found order.
        return contributingIds
            .map { tryAtomicRelocationOccurrence(occurrences, it) }
            .distinct()
    }

}
