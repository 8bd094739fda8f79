package com.evvilor.tuantkb

import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.Subject
import com.evvilor.tuantkb.domain.teacherExactKey

class AppController(private val store: ProjectStore) {

    // ─── Quản lý Giáo viên ────────────────────────────────────────────────


    fun clearTeachers() {
        // With no teachers there is nothing to clear, so no backup or status message is produced.
        if (project.teachers.isEmpty()) return
        // The backup is taken before the wipe so the cleared data can be restored.
        store.createAutomaticBackup(project, "before-clear-teachers")
        updateProject(
            project.copy(
                teachers = emptyList(),
                teacherUnavailableSlots = emptyList(),
                teacherUnavailableSlotTemplates = emptyList(),
                assignments = emptyList(),
                placements = emptyList(),
                // Xóa cả các fixed placement và bài ghép liên quan đến GV bị xóa
                fixedPlacements = emptyList(),
                combinedLessonGroups = emptyList(),
            ),
        )
        setStatusMessage("Đã xóa toàn bộ giáo viên, thời gian nghỉ và phân công liên quan. Dữ liệu cũ đã được backup.")
    }


    fun updateSubject(item: Subject, code: String, name: String): Boolean {
        val cleanCode = code.trim()
        // A blank name falls back to the code, so the name duplicate check also runs against the
        // code.
        val cleanName = name.trim().ifBlank { cleanCode }
        if (cleanCode.isBlank()) { setStatusMessage("Cần nhập mã môn học."); return false }
        // Excluding the item itself lets an edit that keeps the same code pass. Codes are compared
        // by teacherExactKey, not raw text.
        if (project.subjects.any { it.id != item.id && teacherExactKey(it.code) == teacherExactKey(cleanCode) }) {
            setStatusMessage("Mã môn $cleanCode đã tồn tại."); return false
        }
        if (project.subjects.any { it.id != item.id && teacherExactKey(it.name) == teacherExactKey(cleanName) }) {
            setStatusMessage("Tên môn '$cleanName' đã tồn tại."); return false
        }
        val updated = item.copy(code = cleanCode, name = cleanName)
        val subjects = project.subjects.map { if (it.id == item.id) updated else it }
        // Only code and name change and the id stays the same, so references from assignments and
        // placements remain valid.
        updateProject(project.copy(subjects = subjects), preservePlacements = true)
        setStatusMessage("Đã cập nhật môn $cleanName.")
        return true
    }


    fun addSubject(code: String, name: String): Boolean {
        val cleanCode = code.trim()
        val cleanName = name.trim().ifBlank { cleanCode }
        if (cleanCode.isBlank()) { setStatusMessage("Cần nhập mã môn học."); return false }
        
        // Kiểm tra trùng mã và tên môn
        if (project.subjects.any { teacherExactKey(it.code) == teacherExactKey(cleanCode) }) {
            setStatusMessage("Mã môn $cleanCode đã tồn tại.")
            return false
        }
        if (project.subjects.any { teacherExactKey(it.name) == teacherExactKey(cleanName) }) {
            setStatusMessage("Tên môn '$cleanName' đã tồn tại.")
            return false
        }
        
        updateProject(project.copy(subjects = project.subjects + Subject(code = cleanCode, name = cleanName)))
        setStatusMessage("Đã thêm môn $cleanName.")
        return true
    }

    fun removeSubject(item: Subject) {
        val assignments = project.assignments.filterNot { it.subjectId == item.id }
        // These are the ids of the surviving assignments; combined groups, fixed placements and
        // placements are kept only when they point at one of these.
        val assignmentIds = assignments.mapTo(HashSet()) { it.id }
        val groups = project.subjectGroups.mapNotNull { group ->
            val subjects = group.subjectIds.filterNot { it == item.id }
            // A group needs at least two subjects, so one left with fewer after this removal is
            // dropped, and its group rules are dropped below with it.
            if (subjects.size < 2) null else group.copy(subjectIds = subjects)
        }
        val groupIds = groups.mapTo(HashSet()) { it.id }
        updateProject(
            project.copy(
                subjects = project.subjects - item,
                subjectSessionRules = project.subjectSessionRules.filterNot { it.subjectId == item.id },
                subjectClassRules = project.subjectClassRules.filterNot { it.subjectId == item.id },
                subjectConsecutiveRules = project.subjectConsecutiveRules.filterNot { it.subjectId == item.id },
                subjectUnavailableSlots = project.subjectUnavailableSlots.filterNot { it.subjectId == item.id },
                subjectGroups = groups,
                subjectGroupRules = project.subjectGroupRules.filter { it.groupId in groupIds },
                assignments = assignments,
                combinedLessonGroups = pruneCombinedGroups(project.combinedLessonGroups, assignmentIds),
                fixedPlacements = project.fixedPlacements.filter { it.assignmentId in assignmentIds },
                placements = project.placements.filter { it.assignmentId in assignmentIds },
            ),
        )
    }
}
