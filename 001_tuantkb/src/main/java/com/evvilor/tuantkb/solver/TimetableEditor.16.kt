package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.SubjectClassRule
import com.evvilor.tuantkb.domain.SubjectSessionMode
import com.evvilor.tuantkb.domain.SubjectSessionRule
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.timetableName
import com.evvilor.tuantkb.domain.subjectClassRule
import com.evvilor.tuantkb.domain.subjectSessionRule

class TimetableEditor {

    private fun buildInsertConstraintChanges(
        project: SchoolProject,
        assignment: TeachingAssignment,
        target: TimetableSlot
    ): ManualConstraintChanges {
        // Linked sets keep insertion order and drop duplicates, so repeated slots or messages
        // appear once.
        val teacherUnavailableIds = linkedSetOf<String>()
        val assignmentMaxUpdates = mutableMapOf<String, Int>()
        val classUpdates = mutableMapOf<Pair<String, String>, SubjectClassRule>()
        val sessionUpdates = mutableMapOf<String, SubjectSessionRule>()
        val messages = linkedSetOf<String>()
        val className = project.classes.firstOrNull { it.id == assignment.classId }?.code ?: "?"

        // Only unavailable slots matching the exact day, session and period are lifted.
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
        // Counts this subject's lessons for the class already placed in the target day and
        // session, plus one for the new lesson. With two already placed, the limit must allow
        // three.
        val requiredMaxPeriods = project.placements.count { placement ->
            val placedAssignment = assignmentsById[placement.assignmentId]
            placedAssignment != null &&
                placedAssignment.classId == assignment.classId &&
                placedAssignment.subjectId == assignment.subjectId &&
                placement.dayOfWeek == target.dayOfWeek &&
                placement.session == target.session
        } + 1
        val classRule = project.subjectClassRule(assignment.subjectId, assignment.classId)
        // Uses the strictest limit among this class's assignments of the subject. It falls back to
        // this assignment's own limit only when none match.
        val currentMaxPeriods = subjectAssignments.minOfOrNull { it.maxPeriodsPerSession } ?: assignment.maxPeriodsPerSession
        // A class rule's limit, when set, takes precedence over the assignment limits. The limit
        // is raised only when the new lesson would exceed it.
        if (requiredMaxPeriods > (classRule.maxPeriodsPerSession ?: currentMaxPeriods)) {
            classUpdates[assignment.subjectId to assignment.classId] =
                classRule.copy(maxPeriodsPerSession = requiredMaxPeriods)
            val subjectCode = project.subjects.firstOrNull { it.id == assignment.subjectId }?.code ?: "?"
            messages += "Tăng giới hạn $subjectCode của lớp $className từ ${classRule.maxPeriodsPerSession ?: currentMaxPeriods} lên $requiredMaxPeriods tiết/buổi."
        }

        // The candidate lesson is added so the session check sees the placement as it would be
        // after insertion.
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
        // A session mode set on the class rule wins, so the subject-wide rule is never relaxed
        // here.
        if (classRule.sessionMode != null) return null
        val currentRule = project.subjectSessionRule(assignment.subjectId)
        // Only this assignment's placements are counted, not other assignments of the same
        // subject.
        val placementsForClass = proposedPlacements.filter { it.assignmentId == assignment.id }
        val morning = placementsForClass.count { it.session == Session.MORNING }
        val afternoon = placementsForClass.count { it.session == Session.AFTERNOON }
        val violatesRule = when (currentRule.mode) {
            SubjectSessionMode.MORNING_ONLY -> afternoon > 0
            SubjectSessionMode.AFTERNOON_ONLY -> morning > 0
            SubjectSessionMode.BOTH -> false
            // FIXED fails when either session exceeds its quota. Once every weekly period is
            // placed, it also fails if the split differs at all. With a rule of 1 morning and 2
            // afternoon, placing 2 morning lessons fails.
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

    private fun projectWithConstraintChanges(
        project: SchoolProject,
        changes: ManualConstraintChanges
    ): SchoolProject {
        // With no changes the same project instance is returned.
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

    private fun mergeSubjectClassRules(
        project: SchoolProject,
        changes: ManualConstraintChanges
    ): List<SubjectClassRule> {
        if (changes.subjectClassRules.isEmpty()) return project.subjectClassRules
        val replacedKeys = changes.subjectClassRules.keys
        val remained = project.subjectClassRules.filterNot {
            (it.subjectId to it.classId) in replacedKeys
        }
        // A replaced class rule that ends up empty is dropped rather than kept.
        return remained + changes.subjectClassRules.values.filterNot { it.isEmpty }
    }

    private fun mergeSubjectRules(
        project: SchoolProject,
        changes: ManualConstraintChanges
    ): List<SubjectSessionRule> {
        if (changes.subjectSessionRules.isEmpty()) return project.subjectSessionRules
        val replacedSubjectIds = changes.subjectSessionRules.keys
        // A changed session rule replaces every existing rule for that subject.
        return project.subjectSessionRules.filterNot { it.subjectId in replacedSubjectIds } +
            changes.subjectSessionRules.values
    }

}
