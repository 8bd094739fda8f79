package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.CombinedLessonGroup
import com.evvilor.tuantkb.domain.ShiftSplitGroup

class AppController {

    fun addCombinedLessonGroup(subjectId: String, teacherId: String, classIds: Set<String>) {
        val selected = this.project.assignments
            .filter { assignment -> assignment.subjectId == subjectId && teacherId in assignment.teacherIds && assignment.classId in classIds }
        if (selected.map { assignment -> assignment.classId }.distinct().size < 2) {
            this.setStatusMessage("Môn ghép cần ít nhất hai lớp có cùng môn và giáo viên trong PCGD.")
            return
        }
        // Each class may have only one matching assignment row. For example, rows for classes A, A
        // and B give three rows but two distinct classes, so the group is rejected.
        if (selected.size != selected.map { assignment -> assignment.classId }.distinct().size) {
            this.setStatusMessage("Mỗi lớp trong nhóm ghép chỉ được có một dòng PCGD tương ứng.")
            return
        }
        if (selected.map { assignment -> assignment.periodsPerWeek }.distinct().size != 1) {
            this.setStatusMessage("Các lớp trong nhóm ghép phải có cùng số tiết/tuần.")
            return
        }
        // An assignment can belong to at most one combined group.
        val alreadyUsedIds = this.project.combinedLessonGroups.flatMapTo(HashSet<String>()) { group -> group.assignmentIds }
        if (selected.any { assignment -> assignment.id in alreadyUsedIds }) {
            this.setStatusMessage("Có phân công đã thuộc một nhóm môn ghép khác. Hãy xóa nhóm cũ trước.")
            return
        }
        val subject = this.project.subjects.firstOrNull { candidate -> candidate.id == subjectId }
        // Class codes follow the order of project.classes, not the order of the selected
        // assignments.
        val classCodes = this.project.classes.filter { candidate -> candidate.id in selected.map { assignment -> assignment.classId }.toSet() }.map { candidate -> candidate.code }
        val group = CombinedLessonGroup(
            name = "${subject?.code ?: "Môn ghép"} – ${classCodes.joinToString(", ")}",
            assignmentIds = selected.map { assignment -> assignment.id }
        )
        this.rememberConstraintChange()
        this.updateProject(this.project.copy(combinedLessonGroups = this.project.combinedLessonGroups + group))
        this.setStatusMessage("Đã tạo nhóm môn ghép ${group.name}. Cần xếp lại TKB để áp dụng.")
    }

    fun removeCombinedLessonGroup(group: CombinedLessonGroup) {
        this.rememberConstraintChange()
        // List minus drops only the first group equal to the argument and leaves the list
        // unchanged if none matches.
        this.updateProject(this.project.copy(combinedLessonGroups = this.project.combinedLessonGroups - group))
        this.setStatusMessage("Đã bỏ nhóm môn ghép ${group.name}.")
    }

    fun updateShiftSplitConfiguration(enabled: Boolean, groups: List<ShiftSplitGroup>) {
        this.rememberConstraintChange()
        val validCampusIds = this.project.campuses.mapTo(HashSet()) { campus -> campus.id }
        val validClassIds = this.project.classes.mapTo(HashSet()) { gradeClass -> gradeClass.id }
        val validSubjectIds = this.project.subjects.mapTo(HashSet()) { subject -> subject.id }
        // A class may belong to only one group; earlier groups claim it first.
        val usedClassIds = linkedSetOf<String>()
        val normalized = groups.mapNotNull { group ->
            val classIds = group.classIds
                .filter { classId -> classId in validClassIds && classId !in usedClassIds }
                .distinct()
            val subjectIds = group.shiftedSubjectIds.filter { subjectId -> subjectId in validSubjectIds }.distinct()
            // A group is dropped if its campus is unknown or no valid classes or subjects remain.
            // Its classes stay unclaimed, so a later group can take them.
            if (group.campusId !in validCampusIds || classIds.isEmpty() || subjectIds.isEmpty()) return@mapNotNull null
            usedClassIds += classIds
            group.copy(classIds = classIds, shiftedSubjectIds = subjectIds)
        }
        // The normalized groups are saved even when splitting is disabled.
        this.updateProject(this.project.copy(shiftSplitEnabled = enabled, shiftSplitGroups = normalized))
        this.setStatusMessage(
            if (enabled) "Đã lưu cấu hình chia ca cho ${normalized.size} nhóm lớp. Cần xếp lại TKB để áp dụng."
            else "Đã tắt chia ca. Cần xếp lại TKB để quay về quy tắc thông thường."
        )
    }

    fun removeShiftSplitGroup(groupId: String) {
        this.rememberConstraintChange()
        this.updateProject(this.project.copy(shiftSplitGroups = this.project.shiftSplitGroups.filterNot { it.id == groupId }))
        this.setStatusMessage("Đã xóa nhóm chia ca. Cần xếp lại TKB để áp dụng.")
    }
}
