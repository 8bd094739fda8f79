package com.evvilor.tuantkb

import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.timetableName
import com.evvilor.tuantkb.domain.suggestedTeacherShortName
import com.evvilor.tuantkb.domain.teacherExactKey

class AppController(private val store: ProjectStore) {

    /**
     * Skip the backup and update when there are no classes, so clearing an empty list leaves no
     * backup behind.
     */
    fun clearClasses() {
        if (getProject().classes.isEmpty()) return
        // Back up before the update, while getProject() still returns the classes about to be
        // removed.
        store.createAutomaticBackup(getProject(), "before-clear-classes")
        // Khi xóa lớp, các luật môn học gắn với một lớp cụ thể (classId khác null) cũng bị bỏ.
        updateProject(
            getProject().copy(
                classes = emptyList(),
                grades = emptyList(),
                assignments = emptyList(),
                placements = emptyList(),
                fixedPlacements = emptyList(),
                subjectUnavailableSlots = getProject().subjectUnavailableSlots.filter { it.classId == null },
                classUnavailableSlots = emptyList(),
                subjectConsecutiveRules = getProject().subjectConsecutiveRules.filter { it.classId == null },
                combinedLessonGroups = emptyList(),
                subjectGroupRules = getProject().subjectGroupRules.map {
                    // Group rules stay, but lose their assignments, because every assignment is
                    // removed above.
                    it.copy(assignments = emptyList())
                },
            )
        )
        setStatusMessage("Đã xóa toàn bộ lớp học và các phân công liên quan. Dữ liệu cũ đã được backup.")
    }

    /** Cập nhật thông tin giáo viên, kiểm tra trùng mã, trùng tên TKB và trùng họ tên với giáo viên khác. */
    fun updateTeacher(item: Teacher, code: String, name: String, shortName: String): Boolean {
        // Collapses inner whitespace, e.g. "  Nguyen   Van  A " becomes "Nguyen Van A", so
        // duplicate checks compare normalized names.
        val cleanName = name.trim().replace("\\s+".toRegex(), " ")
        val cleanShort = shortName.trim().ifBlank { suggestedTeacherShortName(cleanName) }
        // A blank code falls back to the timetable name, which may itself come from
        // suggestedTeacherShortName.
        val cleanCode = code.trim().ifBlank { cleanShort }
        if (cleanName.isBlank() || cleanShort.isBlank()) {
            setStatusMessage("Cần nhập Họ và tên và Tên giáo viên. Mã GV có thể để trống.")
            return false
        }
        if (cleanCode.isBlank()) {
            setStatusMessage("Không xác định được mã giáo viên.")
            return false
        }
        // Each duplicate check skips the teacher being edited by id, so saving a teacher without
        // changes still passes.
        if (getProject().teachers.any { it.id != item.id && teacherExactKey(it.code) == teacherExactKey(cleanCode) }) {
            setStatusMessage("Mã giáo viên '$cleanCode' đã được dùng cho giáo viên khác.")
            return false
        }
        // The new short name is checked against each other teacher's timetableName, the name
        // shown on the timetable.
        if (getProject().teachers.any { it.id != item.id && teacherExactKey(it.timetableName) == teacherExactKey(cleanShort) }) {
            setStatusMessage("Tên '$cleanShort' đã được dùng cho giáo viên khác. Hãy đặt Tên TKB khác.")
            return false
        }
        if (getProject().teachers.any { it.id != item.id && teacherExactKey(it.fullName) == teacherExactKey(cleanName) }) {
            setStatusMessage("Họ và tên '$cleanName' đã được dùng cho giáo viên khác. Hãy thêm số hoặc ký hiệu để phân biệt.")
            return false
        }
        val updatedTeacher = item.copy(
            code = cleanCode,
            fullName = cleanName,
            shortName = cleanShort,
            subjectIds = emptyList(),
        )
        // Only names and code change and the id stays the same, so existing placements are asked
        // to be kept.
        updateProject(
            getProject().copy(
                teachers = getProject().teachers.map { if (it.id == item.id) updatedTeacher else it },
            ),
            preservePlacements = true,
        )
        setStatusMessage("Đã cập nhật giáo viên $cleanName ($cleanShort).")
        return true
    }

    /** Thêm giáo viên mới, kiểm tra trùng mã, trùng tên TKB và trùng họ tên. */
    fun addTeacher(code: String, name: String, shortName: String): Boolean {
        val cleanName = name.trim().replace("\\s+".toRegex(), " ")
        val cleanShort = shortName.trim().ifBlank { suggestedTeacherShortName(cleanName) }
        val cleanCode = code.trim().ifBlank { cleanShort }
        if (cleanName.isBlank() || cleanShort.isBlank()) {
            setStatusMessage("Cần nhập Họ và tên và Tên giáo viên. Mã GV có thể để trống.")
            return false
        }
        if (cleanCode.isBlank()) {
            setStatusMessage("Không xác định được mã giáo viên.")
            return false
        }
        // Mã giáo viên được so theo khóa teacherExactKey.
        if (getProject().teachers.any { teacherExactKey(it.code) == teacherExactKey(cleanCode) }) {
            setStatusMessage("Mã giáo viên '$cleanCode' đã được dùng cho giáo viên khác.")
            return false
        }
        // Tên hiển thị trên TKB cũng không được trùng.
        if (getProject().teachers.any { teacherExactKey(it.timetableName) == teacherExactKey(cleanShort) }) {
            setStatusMessage("Tên '$cleanShort' đã được dùng cho giáo viên khác. Hãy đặt Tên TKB khác.")
            return false
        }
        // Họ và tên giúp người dùng phân biệt GV có tên viết tắt giống nhau.
        if (getProject().teachers.any { teacherExactKey(it.fullName) == teacherExactKey(cleanName) }) {
            setStatusMessage("Họ và tên '$cleanName' đã được dùng cho giáo viên khác. Hãy thêm số hoặc ký hiệu để phân biệt.")
            return false
        }
        updateProject(
            getProject().copy(
                teachers = getProject().teachers + Teacher(
                    code = cleanCode,
                    fullName = cleanName,
                    shortName = cleanShort,
                ),
            )
        )
        setStatusMessage("Đã thêm giáo viên $cleanName ($cleanShort).")
        return true
    }

    fun removeTeacher(item: Teacher) {
        // Xóa giáo viên phải dọn cả phân công, tiết đã xếp, tiết cố định và cấu hình bận/tải của giáo viên đó.
        val remainingAssignments = getProject().assignments.filterNot { it.teacherIds.contains(item.id) }
        // The surviving ids are collected into a set once, so the filters below use set lookups.
        val remainingAssignmentIds = remainingAssignments.mapTo(HashSet()) { it.id }
        // Placements, fixed placements and combined groups keep only entries whose assignment
        // survived, so none point at a removed assignment.
        updateProject(getProject().copy(
            teachers = getProject().teachers - item,
            assignments = remainingAssignments,
            combinedLessonGroups = pruneCombinedGroups(getProject().combinedLessonGroups, remainingAssignmentIds),
            placements = getProject().placements.filter { it.assignmentId in remainingAssignmentIds },
            fixedPlacements = getProject().fixedPlacements.filter { it.assignmentId in remainingAssignmentIds },
            teacherUnavailableSlots = getProject().teacherUnavailableSlots.filterNot { it.teacherId == item.id },
            teacherLoadRules = getProject().teacherLoadRules.filterNot { it.teacherId == item.id },
        ))
    }
}
