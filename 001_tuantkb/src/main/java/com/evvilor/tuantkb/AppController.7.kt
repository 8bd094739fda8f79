package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.SubjectGroup
import com.evvilor.tuantkb.domain.SubjectGroupRule
import kotlin.math.max

class AppController {

    fun saveSubjectGroup(group: SubjectGroup, rule: SubjectGroupRule) {
        val currentProject = project
        // Duplicates and ids no longer in the project are removed before the size check, so two
        // picks of one subject fail validation.
        val normalizedSubjectIds = group.subjectIds.distinct().filter { id ->
            currentProject.subjects.any { it.id == id }
        }
        if (group.name.isBlank() || normalizedSubjectIds.size < 2) {
            setStatusMessage("Nhóm môn cần tên và ít nhất 2 môn học.")
            return
        }
        val normalizedGroup = group.copy(name = group.name.trim(), subjectIds = normalizedSubjectIds)
        // Longest session of the day; the afternoon only counts when the school has one.
        val maxSessionPeriods = max(
            currentProject.schedule.morningPeriods,
            if (currentProject.schedule.hasAfternoonSession) currentProject.schedule.afternoonPeriods else 0,
        ).coerceAtLeast(1)
        val normalizedRule = rule.copy(
            groupId = normalizedGroup.id,
            maxPeriodsPerSession = rule.maxPeriodsPerSession?.coerceIn(1, maxSessionPeriods),
            maxDistinctSubjectsPerSession = rule.maxDistinctSubjectsPerSession?.coerceIn(1, normalizedSubjectIds.size),
            classIds = rule.classIds.distinct().filter { id ->
                currentProject.classes.any { it.id == id }
            },
        )
        rememberConstraintChange()
        // A group with the same id is replaced and moved to the end of the list.
        val nextGroups = currentProject.subjectGroups.filterNot { it.id == normalizedGroup.id } + normalizedGroup
        val nextRules = currentProject.subjectGroupRules
            .filterNot { it.groupId == normalizedGroup.id }
            .plus(if (normalizedRule.isEmpty()) emptyList() else listOf(normalizedRule))
        updateProject(currentProject.copy(subjectGroups = nextGroups, subjectGroupRules = nextRules))
        setStatusMessage("Đã lưu nhóm môn ${normalizedGroup.name}. Cần xếp lại TKB để áp dụng.")
    }

    fun removeSubjectGroup(groupId: String) {
        val currentProject = project
        // An unknown id returns before any change is remembered.
        val group = currentProject.subjectGroups.firstOrNull { it.id == groupId } ?: return
        rememberConstraintChange()
        updateProject(
            currentProject.copy(
                subjectGroups = currentProject.subjectGroups.filterNot { it.id == groupId },
                subjectGroupRules = currentProject.subjectGroupRules.filterNot { it.groupId == groupId },
            )
        )
        setStatusMessage("Đã xóa nhóm môn ${group.name}.")
    }

    fun removeClass(item: SchoolClass) {
        val currentProject = project
        val nextAssignments = currentProject.assignments.filterNot { it.classId == item.id }
        // Placements are kept only if their assignment survives the class removal.
        val assignmentIds = nextAssignments.mapTo(hashSetOf()) { it.id }
        updateProject(
            currentProject.copy(
                classes = currentProject.classes - item,
                assignments = nextAssignments,
                combinedLessonGroups = pruneCombinedGroups(currentProject.combinedLessonGroups, assignmentIds),
                classUnavailableSlots = currentProject.classUnavailableSlots.filterNot { it.classId == item.id },
                subjectClassRules = currentProject.subjectClassRules.filterNot { it.classId == item.id },
                subjectUnavailableSlots = currentProject.subjectUnavailableSlots.filterNot { it.classId == item.id },
                subjectConsecutiveRules = currentProject.subjectConsecutiveRules.filterNot { it.classId == item.id },
                subjectGroupRules = currentProject.subjectGroupRules.map { rule ->
                    rule.copy(classIds = rule.classIds.filterNot { it == item.id })
                },
                fixedPlacements = currentProject.fixedPlacements.filter { it.assignmentId in assignmentIds },
                placements = currentProject.placements.filter { it.assignmentId in assignmentIds },
            )
        )
    }

}
