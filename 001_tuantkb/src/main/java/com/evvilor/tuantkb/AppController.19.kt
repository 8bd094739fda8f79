package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.SubjectClassRule
import com.evvilor.tuantkb.solver.TimetableEditor
import com.evvilor.tuantkb.solver.UnplacedLesson

class AppController {
    private val timetableEditor = TimetableEditor()

    private fun replaceSubjectClassRule(
        source: SchoolProject,
        rule: SubjectClassRule
    ): SchoolProject {
        // Any existing rule for the same subject and class is dropped; an empty rule is not
        // re-added.
        val retained = source.subjectClassRules.filterNot {
            it.subjectId == rule.subjectId && it.classId == rule.classId
        }
        return source.copy(
            subjectClassRules = if (rule.isEmpty) retained else retained + rule
        )
    }

    private fun smartRepairCurrentSchedule(
        source: SchoolProject,
        maxDurationMillis: Long = 8_000L,
        maxMoves: Int = 24
    ): SchoolProject {
        var working = source
        // Budget is floored at 500 ms, so the default 8_000 ms becomes a deadline 8_000_000_000 ns
        // from now.
        val deadlineNanos = System.nanoTime() + (maxDurationMillis.coerceAtLeast(500L) * 1_000_000L)
        var moves = 0

        // Two passes at most; a pass that places nothing ends the repair early.
        repeat(2) {
            if (moves >= maxMoves || System.nanoTime() >= deadlineNanos) return working
            var changed = false
            // The 16 lessons with the most remaining periods go first, with ties ordered by
            // assignment id.
            val remaining = calculateUnplaced(working)
                .sortedWith(
                    compareByDescending<UnplacedLesson> { it.remainingPeriods }
                        .thenBy { it.assignment.id }
                )
                .take(16)

            for (item in remaining) {
                if (moves >= maxMoves || System.nanoTime() >= deadlineNanos) break
                // At most two insertions per lesson per pass, fewer if it lacks that many
                // remaining periods.
                var tries = minOf(item.remainingPeriods, 2)
                while (tries > 0 && moves < maxMoves && System.nanoTime() < deadlineNanos) {
                    // Without an afternoon session, only suggestions that leave constraints untouched are taken.
                    val suggestion = timetableEditor.suggestInsertions(
                        working,
                        item.assignment.id,
                        3
                    ).firstOrNull { candidate ->
                        working.schedule.hasAfternoonSession || candidate.preview.constraintChanges.isEmpty()
                    } ?: break
                    if (!suggestion.preview.canApply) break
                    working = timetableEditor.applyInsert(working, suggestion.preview)
                    changed = true
                    moves += 1
                    tries -= 1
                }
            }

            if (!changed) return working
        }

        return working
    }
}
