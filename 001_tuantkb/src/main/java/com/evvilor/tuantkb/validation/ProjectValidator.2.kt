package com.evvilor.tuantkb.validation

import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.Room
import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.Subject
import com.evvilor.tuantkb.domain.SubjectSessionMode
import com.evvilor.tuantkb.domain.SubjectSessionRule
import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.subjectUnavailableAt
import com.evvilor.tuantkb.domain.timetableName

class ProjectValidator {
    /**
     * Only ERROR issues block scheduling; issues of any other severity still let this return true.
     */
    fun canSchedule(project: SchoolProject): Boolean =
        validate(project).none { it.severity == IssueSeverity.ERROR }
    private fun normalize(value: String): String =
        value.trim().lowercase()

    private fun Teacher.codeAndName(): String = "$code – $fullName"

    private fun Teacher.timetableNameAndFullName(): String = "$timetableName – $fullName"

    private fun Teacher.fullNameAndTimetableName(): String = "$fullName – $timetableName"

    private fun SchoolClass.codeText(): String = code

    private fun SchoolClass.displayNameText(): String = displayName

    private fun Subject.codeText(): String = code

    private fun Subject.nameText(): String = name

    private fun Room.codeText(): String = code

    private fun Room.nameText(): String = name

    private fun validSlot(project: SchoolProject, day: Int, session: Session, period: Int): Boolean {
        // Periods are 1-based, so a session with 0 periods accepts no period at all.
        val max = if (session == Session.MORNING) project.schedule.morningPeriods else project.schedule.afternoonPeriods
        return day in project.schedule.teachingDays && period in 1..max
    }

    // Counts the periods across all teaching days and sessions where the assignment could be placed.
    private fun availableSlots(
        project: SchoolProject,
        sessionRule: SubjectSessionRule,
        assignment: TeachingAssignment,
        includeTeacherUnavailability: Boolean
    ): Int {
        var count = 0
        for (day in project.schedule.teachingDays) {
            for (session in Session.entries) {
                // Afternoon slots are skipped when the schedule has no afternoon session, so an
                // AFTERNOON_ONLY rule then counts 0.
                val sessionEnabled = session == Session.MORNING || project.schedule.hasAfternoonSession
                if (!sessionEnabled) continue
                val allowedSession = when (sessionRule.mode) {
                    SubjectSessionMode.MORNING_ONLY -> session == Session.MORNING
                    SubjectSessionMode.AFTERNOON_ONLY -> session == Session.AFTERNOON
                    SubjectSessionMode.BOTH -> true
                    // FIXED allows a session only when the rule reserves at least one period for
                    // it.
                    SubjectSessionMode.FIXED -> if (session == Session.MORNING) sessionRule.morningPeriods > 0 else sessionRule.afternoonPeriods > 0
                }
                if (!allowedSession) continue
                val maxPeriod = if (session == Session.MORNING) project.schedule.morningPeriods else project.schedule.afternoonPeriods
                // E.g. 5 teaching days, 5 morning periods, no afternoon, MORNING_ONLY and no
                // blocked slots gives 25.
                for (period in 1..maxPeriod) {
                    val classBusy = project.classUnavailableSlots.any { it.classId == assignment.classId && it.dayOfWeek == day && it.session == session && it.period == period }
                    if (classBusy) continue
                    // When false, the count ignores teachers, so the caller can tell teacher
                    // blocks apart from class, room and subject limits.
                    if (includeTeacherUnavailability) {
                        // A slot is lost if any one of the assigned teachers is unavailable in it.
                        val teacherBusy = assignment.teacherIds.any { teacherId ->
                            project.teacherUnavailableSlots.any { it.teacherId == teacherId && it.dayOfWeek == day && it.session == session && it.period == period }
                        }
                        if (teacherBusy) continue
                    }
                    // Room blocks apply only when a room is set; a null or blank roomId skips
                    // them.
                    if (!assignment.roomId.isNullOrBlank()) {
                        val roomBusy = project.roomUnavailableSlots.any { it.roomId == assignment.roomId && it.dayOfWeek == day && it.session == session && it.period == period }
                        if (roomBusy) continue
                    }
                    if (!subjectUnavailableAt(project, assignment, day, session, period)) {
                        count++
                    }
                }
            }
        }
        return count
    }
}
