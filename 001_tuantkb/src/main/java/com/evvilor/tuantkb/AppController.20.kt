package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.SubjectConsecutiveRule
import com.evvilor.tuantkb.domain.SubjectSessionMode
import com.evvilor.tuantkb.domain.effectiveMaxPeriodsPerSession
import com.evvilor.tuantkb.domain.subjectClassRule
import com.evvilor.tuantkb.domain.subjectConsecutiveRule
import com.evvilor.tuantkb.domain.teacherLoadRule

class AppController {

    /**
     * Wraps the single option in a list so one relief takes the same path as a batch.
     */
    suspend fun applyBottleneckReliefAndContinue(option: BottleneckReliefOption): Boolean =
        applyBottleneckReliefsAndContinue(listOf(option))

    // Relaxes the constraint named by the option's cause key; returns the updated project
    // and whether a constraint was changed.
    private fun applyConstraintReliefOption(
        source: SchoolProject,
        option: BottleneckReliefOption,
    ): Pair<SchoolProject, Boolean> {
        var updated = source
        var changedConstraint = false
        // Looked up once from the unchanged source. It is null when the option has no assignment
        // id or no assignment matches, and then every assignment-based branch below leaves the
        // project as it is.
        val assignment = option.assignmentId?.let { id -> updated.assignments.firstOrNull { it.id == id } }
            when (option.causeKey) {
                "teacher_max_sessions", "teacher_afternoon_limit", "teacher_max_periods", "teacher_morning_limit", "teacher_max_days", "teacher_one_session" -> {
                    val teacherId = option.targetId
                    if (teacherId != null) {
                        val old = updated.teacherLoadRule(teacherId)
                        // Each limit rises by one and is capped at what the schedule allows. For
                        // example, 5 teaching days with an afternoon session caps weekly sessions
                        // at 10; without afternoons the cap is 5. Period limits are capped at the
                        // longer of the morning and afternoon sessions.
                        val changed = when (option.causeKey) {
                            "teacher_max_sessions" -> old.copy(
                                maxSessionsPerWeek = (old.maxSessionsPerWeek!! + 1)
                                    .coerceAtMost(updated.schedule.teachingDays.size * if (updated.schedule.hasAfternoonSession) 2 else 1)
                            )
                            "teacher_afternoon_limit" -> old.copy(
                                maxAfternoonSessionsPerWeek = (old.maxAfternoonSessionsPerWeek!! + 1)
                                    .coerceAtMost(updated.schedule.teachingDays.size)
                            )
                            "teacher_max_periods" -> old.copy(
                                maxPeriodsPerSession = (old.maxPeriodsPerSession!! + 1)
                                    .coerceAtMost(maxOf(updated.schedule.morningPeriods, updated.schedule.afternoonPeriods))
                            )
                            "teacher_morning_limit" -> old.copy(
                                maxMorningSessionsPerWeek = (old.maxMorningSessionsPerWeek!! + 1)
                                    .coerceAtMost(updated.schedule.teachingDays.size)
                            )
                            "teacher_max_days" -> old.copy(
                                maxTeachingDaysPerWeek = (old.maxTeachingDaysPerWeek!! + 1)
                                    .coerceAtMost(updated.schedule.teachingDays.size)
                            )
                            else -> old.copy(oneSessionPerDay = false)
                        }
                        // Replaces the teacher's rule instead of adding a second one. A rule that
                        // reports itself empty after the change is dropped rather than stored.
                        updated = updated.copy(
                            teacherLoadRules = (updated.teacherLoadRules.filterNot { it.teacherId == teacherId } +
                                if (changed.isEmpty()) emptyList() else listOf(changed)
                            )
                        )
                        // Set whenever a target id exists, even if the cap kept the value where it
                        // was.
                        changedConstraint = true
                    }
                }
                "subject_group_distinct", "subject_group_periods" -> {
                    val groupId = option.targetId
                    val old = groupId?.let { id -> updated.subjectGroupRules.firstOrNull { it.groupId == id } }
                    if (groupId != null && old != null) {
                        val changed = if (option.causeKey == "subject_group_periods") {
                            // plus(1) keeps a null limit null, so only an existing limit is
                            // raised.
                            old.copy(maxPeriodsPerSession = old.maxPeriodsPerSession?.plus(1))
                        } else {
                            old.copy(maxDistinctSubjectsPerSession = old.maxDistinctSubjectsPerSession?.plus(1))
                        }
                        // The replaced group rule moves to the end of the list.
                        updated = updated.copy(
                            subjectGroupRules = updated.subjectGroupRules
                                .filterNot { it.groupId == groupId }
                                + changed
                        )
                        changedConstraint = true
                    }
                }
                "teacher_unavailable" -> {
                    val slotId = option.targetId
                    // A change is reported only when the slot is actually present and removed.
                    if (slotId != null && updated.teacherUnavailableSlots.any { it.id == slotId }) {
                        updated = updated.copy(teacherUnavailableSlots = updated.teacherUnavailableSlots.filterNot { it.id == slotId })
                        changedConstraint = true
                    }
                }

                "alternate_days" -> {
                    if (assignment != null) {
                        val old = updated.subjectClassRule(assignment.subjectId, assignment.classId)
                        updated = replaceSubjectClassRule(updated, old.copy(alternateDays = false))
                        changedConstraint = true
                    }
                }
                "consecutive_block" -> {
                    if (assignment != null) {
                        val old = updated.subjectConsecutiveRule(assignment.subjectId, assignment.classId)
                        // One fewer double-period block per week, never below 0. The block length
                        // is kept. The rule is stored again even at 0.
                        val next = (old.doublePeriodsPerWeek - 1).coerceAtLeast(0)
                        updated = updated.copy(
                            subjectConsecutiveRules = updated.subjectConsecutiveRules
                                .filterNot { it.subjectId == assignment.subjectId && it.classId == assignment.classId } +
                                SubjectConsecutiveRule(assignment.subjectId, assignment.classId, next, old.blockLength)
                        )
                        changedConstraint = true
                    }
                }
                "subject_one_session" -> {
                    if (assignment != null) {
                        val old = updated.subjectClassRule(assignment.subjectId, assignment.classId)
                        updated = replaceSubjectClassRule(updated, old.copy(oneSessionPerDay = false))
                        changedConstraint = true
                    }
                }
                "max_session" -> {
                    if (assignment != null) {
                        val old = updated.subjectClassRule(assignment.subjectId, assignment.classId)
                        val current = updated.effectiveMaxPeriodsPerSession(assignment)
                        // At least 1, so the new limit is never capped below one period. With 5
                        // morning and 4 afternoon periods, a current limit of 5 stays at 5.
                        val max = maxOf(updated.schedule.morningPeriods, updated.schedule.afternoonPeriods).coerceAtLeast(1)
                        updated = replaceSubjectClassRule(
                            updated,
                            old.copy(maxPeriodsPerSession = (current + 1).coerceAtMost(max))
                        )
                        changedConstraint = true
                    }
                }
                "subject_session" -> {
                    if (assignment != null) {
                        val old = updated.subjectClassRule(assignment.subjectId, assignment.classId)
                        // BOTH lifts the restriction to a single session type for this subject and
                        // class.
                        updated = replaceSubjectClassRule(updated, old.copy(sessionMode = SubjectSessionMode.BOTH))
                        changedConstraint = true
                    }
                }
                "subject_morning_weekly_limit", "subject_afternoon_weekly_limit" -> {
                    if (assignment != null) {
                        val old = updated.subjectClassRule(assignment.subjectId, assignment.classId)
                        updated = if (option.causeKey == "subject_morning_weekly_limit") {
                            replaceSubjectClassRule(
                                updated,
                                old.copy(
                                    maxMorningPeriodsPerWeek = ((old.maxMorningPeriodsPerWeek ?: 0) + 1)
                                        .coerceAtMost(assignment.periodsPerWeek)
                                )
                            )
                        } else {
                            replaceSubjectClassRule(
                                updated,
                                old.copy(
                                    maxAfternoonPeriodsPerWeek = ((old.maxAfternoonPeriodsPerWeek ?: 0) + 1)
                                        .coerceAtMost(assignment.periodsPerWeek)
                                )
                            )
                        }
                        changedConstraint = true
                    }
                }
            }

        // An unrecognised cause key returns the source unchanged with false.
        return updated to changedConstraint
    }

}
