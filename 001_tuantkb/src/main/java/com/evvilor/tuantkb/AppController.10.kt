package com.evvilor.tuantkb

import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.Room
import com.evvilor.tuantkb.domain.TeacherUnavailableSlot
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.teacherExactKey
import kotlin.collections.ArrayDeque

class AppController(private val store: ProjectStore) {
    /**
     * Constraint undo history. Each entry is a snapshot of every constraint list taken before a
     * change. Only constraint fields are stored, so undo never touches rooms, assignments,
     * placements or locked placements.
     */
    private val constraintUndo = ArrayDeque<ConstraintSnapshot>()
    private val constraintRedo = ArrayDeque<ConstraintSnapshot>()

    fun clearSubjects() {
        if (project.subjects.isEmpty()) return
        // This also empties constraint lists such as subjectSessionRules but records no undo
        // snapshot. The automatic backup is the only way back. Nothing is backed up or changed
        // when there are no subjects.
        store.createAutomaticBackup(project, "before-clear-subjects")
        updateProject(
            project.copy(
                subjects = emptyList(),
                subjectSessionRules = emptyList(),
                subjectClassRules = emptyList(),
                subjectConsecutiveRules = emptyList(),
                subjectUnavailableSlots = emptyList(),
                subjectGroups = emptyList(),
                subjectGroupRules = emptyList(),
                assignments = emptyList(),
                combinedLessonGroups = emptyList(),
                placements = emptyList(),
                lockedPlacements = emptyList()
            )
        )
        setStatusMessage("Đã xóa toàn bộ môn học và các phân công liên quan. Dữ liệu cũ đã được backup.")
    }

    fun updateRoom(item: Room, code: String, name: String, campusId: String? = null): Boolean {
        val cleanCode = code.trim()
        // A blank name falls back to the code, so " A1 " with an empty name stores code and name
        // "A1". The name check below then also guards that value.
        val cleanName = name.trim().ifBlank { cleanCode }
        if (cleanCode.isBlank()) {
            setStatusMessage("Cần nhập mã phòng.")
            return false
        }
        // The room being edited is excluded, so keeping its own code is not a duplicate.
        if (project.rooms.any { it.id != item.id && teacherExactKey(it.code) == teacherExactKey(cleanCode) }) {
            setStatusMessage("Mã phòng $cleanCode đã tồn tại.")
            return false
        }
        // Room names must be unique as well, compared by their exact key.
        if (project.rooms.any { it.id != item.id && teacherExactKey(it.name) == teacherExactKey(cleanName) }) {
            setStatusMessage("Tên phòng '$cleanName' đã tồn tại.")
            return false
        }
        // A null campusId keeps the room's current campus.
        val updated = item.copy(code = cleanCode, name = cleanName, campusId = campusId ?: item.campusId)
        updateProject(project.copy(rooms = project.rooms.map { if (it.id == item.id) updated else it }), preservePlacements = true)
        setStatusMessage("Đã cập nhật phòng $cleanName.")
        return true
    }

    fun addRoom(code: String, name: String): Boolean {
        val cleanCode = code.trim()
        val cleanName = name.trim().ifBlank { cleanCode }
        if (cleanCode.isBlank()) {
            setStatusMessage("Cần nhập mã phòng.")
            return false
        }
        if (project.rooms.any { teacherExactKey(it.code) == teacherExactKey(cleanCode) }) {
            setStatusMessage("Mã phòng $cleanCode đã tồn tại.")
            return false
        }
        if (project.rooms.any { teacherExactKey(it.name) == teacherExactKey(cleanName) }) {
            setStatusMessage("Tên phòng '$cleanName' đã tồn tại.")
            return false
        }
        updateProject(
            project.copy(
                rooms = project.rooms + Room(
                    code = cleanCode,
                    name = cleanName,
                    campusId = if (project.school.multipleCampuses) "" else project.campuses.firstOrNull()?.id.orEmpty()
                )
            )
        )
        setStatusMessage("Đã thêm phòng $cleanName.")
        return true
    }

    fun removeRoom(item: Room) {
        // Assignments that used the removed room lose their room.
        val clearedAssignments = project.assignments.map {
            if (it.roomId == item.id) it.copy(roomId = null) else it
        }
        updateProject(
            project.copy(
                rooms = project.rooms - item,
                assignments = clearedAssignments,
                roomUnavailableSlots = project.roomUnavailableSlots.filterNot { it.roomId == item.id }
            )
        )
    }

    fun addAssignment(assignment: TeachingAssignment) {
        updateProject(project.copy(assignments = project.assignments + assignment))
    }

    fun removeAssignment(assignment: TeachingAssignment) {
        val nextAssignments = project.assignments - assignment
        // Combined lesson groups are pruned to assignment ids that still exist after the removal.
        val nextCombinedGroups = pruneCombinedGroups(
            groups = project.combinedLessonGroups,
            validAssignmentIds = nextAssignments.map { it.id }.toSet()
        )
        updateProject(
            project.copy(
                assignments = nextAssignments,
                combinedLessonGroups = nextCombinedGroups
            )
        )
    }

    fun clearAssignments() {
        if (project.assignments.isEmpty()) return
        store.createAutomaticBackup(project, "before-clear-assignments")
        // Combined groups are cleared too, because they only refer to assignments.
        updateProject(project.copy(assignments = emptyList(), combinedLessonGroups = emptyList()))
        setStatusMessage("Đã xóa toàn bộ phân công giảng dạy. Dữ liệu cũ đã được backup.")
    }

    private fun constraintSnapshot(): ConstraintSnapshot = ConstraintSnapshot(
        teacherUnavailableSlots = project.teacherUnavailableSlots,
        classUnavailableSlots = project.classUnavailableSlots,
        roomUnavailableSlots = project.roomUnavailableSlots,
        subjectSessionRules = project.subjectSessionRules,
        shiftSplitEnabled = project.shiftSplitEnabled,
        shiftSplitGroups = project.shiftSplitGroups,
        subjectClassRules = project.subjectClassRules,
        subjectConsecutiveRules = project.subjectConsecutiveRules,
        subjectUnavailableSlots = project.subjectUnavailableSlots,
        teacherLoadRules = project.teacherLoadRules,
        subjectGroups = project.subjectGroups,
        subjectGroupRules = project.subjectGroupRules,
        combinedLessonGroups = project.combinedLessonGroups
    )

    private fun rememberConstraintChange() {
        constraintUndo.addLast(constraintSnapshot())
        // Keeps at most 40 undo steps. The 41st change drops the oldest snapshot.
        while (constraintUndo.size > 40) constraintUndo.removeFirst()
        // A new change invalidates any redo path, as in a usual undo stack.
        constraintRedo.clear()
    }

    private fun applyConstraintSnapshot(snapshot: ConstraintSnapshot, message: String) {
        updateProject(
            project.copy(
                teacherUnavailableSlots = snapshot.teacherUnavailableSlots,
                classUnavailableSlots = snapshot.classUnavailableSlots,
                roomUnavailableSlots = snapshot.roomUnavailableSlots,
                subjectSessionRules = snapshot.subjectSessionRules,
                shiftSplitEnabled = snapshot.shiftSplitEnabled,
                shiftSplitGroups = snapshot.shiftSplitGroups,
                subjectClassRules = snapshot.subjectClassRules,
                subjectConsecutiveRules = snapshot.subjectConsecutiveRules,
                subjectUnavailableSlots = snapshot.subjectUnavailableSlots,
                teacherLoadRules = snapshot.teacherLoadRules,
                subjectGroups = snapshot.subjectGroups,
                subjectGroupRules = snapshot.subjectGroupRules,
                combinedLessonGroups = snapshot.combinedLessonGroups
            )
        )
        setStatusMessage(message)
    }

    fun undoConstraintChange() {
        if (constraintUndo.isEmpty()) return
        // The current state is pushed to redo before the popped snapshot replaces it, so redo can
        // return to it.
        constraintRedo.addLast(constraintSnapshot())
        applyConstraintSnapshot(constraintUndo.removeLast(), "Đã hoàn tác thay đổi yêu cầu xếp TKB.")
    }

    fun redoConstraintChange() {
        if (constraintRedo.isEmpty()) return
        // Mirrors undo: the current state goes back onto the undo stack before the redo snapshot
        // is applied.
        constraintUndo.addLast(constraintSnapshot())
        applyConstraintSnapshot(constraintRedo.removeLast(), "Đã làm lại thay đổi yêu cầu xếp TKB.")
    }

    fun clearAllConstraints() {
        // The snapshot is taken before clearing, so one undo restores everything removed here.
        // Placements and lockedPlacements are not in this copy, so locked lessons survive.
        rememberConstraintChange()
        val next = project.copy(
            teacherUnavailableSlots = emptyList(),
            classUnavailableSlots = emptyList(),
            roomUnavailableSlots = emptyList(),
            subjectSessionRules = emptyList(),
            shiftSplitEnabled = false,
            shiftSplitGroups = emptyList(),
            subjectClassRules = emptyList(),
            subjectConsecutiveRules = emptyList(),
            subjectUnavailableSlots = emptyList(),
            teacherLoadRules = emptyList(),
            subjectGroups = emptyList(),
            subjectGroupRules = emptyList(),
            combinedLessonGroups = emptyList()
        )
        updateProject(next)
        setStatusMessage("Đã xóa toàn bộ yêu cầu xếp TKB. Các tiết khóa ở Bước 4 vẫn được giữ nguyên.")
    }

    fun toggleUnavailable(slot: TeacherUnavailableSlot) {
        // A snapshot is recorded even when the toggle adds a slot, so undo reverses either
        // direction.
        rememberConstraintChange()
        // A match uses only teacher, day, session and period. An existing slot with the same four
        // values is removed even if its other fields differ from the slot passed in.
        val existing = project.teacherUnavailableSlots.firstOrNull {
            it.teacherId == slot.teacherId && it.dayOfWeek == slot.dayOfWeek && it.session == slot.session && it.period == slot.period
        }
        val updated = if (existing == null) {
            project.teacherUnavailableSlots + slot
        } else {
            project.teacherUnavailableSlots - existing
        }
        updateProject(project.copy(teacherUnavailableSlots = updated), preservePlacements = true)
    }

}
