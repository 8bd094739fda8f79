package com.evvilor.tuantkb

import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.FixedLessonPlacement
import com.evvilor.tuantkb.domain.combinedGroupForAssignment
import com.evvilor.tuantkb.solver.TimetableSlot
import com.evvilor.tuantkb.solver.slotLabel

class AppController(
    private val store: ProjectStore
) {
    /**
     * Khóa/bỏ khóa vị trí hiện tại của một tiết thay vì chỉ lớp học phần đang được chọn.
     *
     * Với môn ghép, một tiết của 10A6 và một tiết cùng môn của 10A7 là hai assignment
     * riêng nhưng được coi là một tiết học chung. Khi khóa, ứng dụng khóa toàn bộ
     * assignment trong cùng `CombinedLessonGroup` đang đứng ở đúng ngày/buổi/tiết.
     * Khi bỏ khóa, ứng dụng dùng lại chính tập assignment đó.
     *
     * Trước khi lưu, hàm kiểm tra rằng tất cả lớp trong nhóm ghép đều đang nằm cùng một
     * vị trí. Nếu không, ứng dụng từ chối khóa.
     */
    fun togglePlacementFixed(placementId: String) {
        // An unknown placement id does nothing and shows no message.
        val placement = project.placements.firstOrNull { it.id == placementId } ?: return
        val combinedGroup = project.combinedGroupForAssignment(placement.assignmentId)
        val groupedAssignmentIds = if (combinedGroup == null) {
            setOf(placement.assignmentId)
        } else {
            val groupIds = combinedGroup.assignmentIds.toSet()
            // Collects which members of the group have a lesson at this exact day, session and
            // period; the lock is only allowed when that set equals the whole group.
            val occupiedAssignments = project.placements
                .asSequence()
                .filter { it.assignmentId in groupIds }
                .filter { it.dayOfWeek == placement.dayOfWeek }
                .filter { it.session == placement.session }
                .filter { it.period == placement.period }
                .map { it.assignmentId }
                .toSet()

            // Các lớp trong nhóm ghép chưa cùng một vị trí: không lưu khóa, yêu cầu
            // người dùng đồng bộ lại vị trí.
            if (occupiedAssignments != groupIds) {
                setFixedPlacementNotice(
                    "Không thể khóa nhóm môn học ghép vì các lớp trong nhóm hiện chưa cùng một vị trí. Hãy xếp/điều chỉnh nhóm về cùng ô rồi thử lại."
                )
                return
            }
            groupIds
        }

        // If even one group member is already locked here, the toggle unlocks only the locks
        // found. For example, a two-class group with one lock loses that lock instead of gaining a
        // second.
        val existing = project.fixedPlacements.filter {
            it.assignmentId in groupedAssignmentIds &&
                it.dayOfWeek == placement.dayOfWeek &&
                it.session == placement.session &&
                it.period == placement.period
        }
        val updatedFixed = if (existing.isNotEmpty()) {
            project.fixedPlacements - existing.toSet()
        } else {
            // Only reached when nothing in the group is locked at this slot, so no duplicate lock
            // is added here.
            project.fixedPlacements + groupedAssignmentIds.map {
                FixedLessonPlacement(
                    assignmentId = it,
                    dayOfWeek = placement.dayOfWeek,
                    session = placement.session,
                    period = placement.period
                )
            }
        }
        updateProject(project.copy(fixedPlacements = updatedFixed), preservePlacements = true)
        setStatusMessage(
            when {
                // Unlock branches come first so they match whenever locks were removed.
                existing.isNotEmpty() && combinedGroup != null ->
                    "Đã bỏ khóa toàn bộ nhóm môn học ghép tại vị trí này."
                existing.isNotEmpty() ->
                    "Đã bỏ cố định tiết. Lần xếp lại tiếp theo bộ xếp có thể di chuyển tiết này."
                combinedGroup != null ->
                    "Đã khóa toàn bộ nhóm môn học ghép (${groupedAssignmentIds.size} lớp) tại vị trí hiện tại."
                else ->
                    "Đã cố định tiết tại vị trí hiện tại. Bộ xếp sẽ giữ nguyên khi xếp lại."
            }
        )
    }

    fun dismissFixedPlacementNotice() {
        setFixedPlacementNotice(null)
    }

    /**
     * Đưa tiết khỏi thời khóa biểu về danh sách chưa xếp.
     *
     * Nếu đây là tiết trong môn học ghép, hàm đưa về tất cả tiết của các lớp trong nhóm
     * ở cùng ngày/buổi/tiết. Tiết đang khóa thì không bị xóa. Người dùng có thể Ctrl+Z
     * để hoàn tác.
     */
    fun deletePlacementToUnplaced(placementId: String): Boolean {
        return runCatching {
            // runCatching is inline, so this return leaves the whole function with false and skips
            // getOrElse.
            val selected = project.placements.firstOrNull { it.id == placementId } ?: return false
            val slot = TimetableSlot(selected.dayOfWeek, selected.session, selected.period)
            val group = project.combinedGroupForAssignment(selected.assignmentId)
            val groupedAssignmentIds = group?.assignmentIds?.toSet() ?: setOf(selected.assignmentId)
            val affectedPlacements = project.placements.filter {
                it.assignmentId in groupedAssignmentIds &&
                    it.dayOfWeek == selected.dayOfWeek &&
                    it.session == selected.session &&
                    it.period == selected.period
            }
            // One locked lesson anywhere in the group blocks deleting the whole group, so shared
            // lessons stay together.
            val fixedBlocked = affectedPlacements.firstOrNull { isPlacementFixed(it.id) }
            if (fixedBlocked != null) {
                setFixedPlacementNotice(
                    if (group != null) {
                        "Không thể xóa tiết học chung đang khóa. Hãy bỏ khóa nhóm tiết này trước rồi nhấn Delete lại."
                    } else {
                        "Không thể xóa tiết đang khóa. Hãy bỏ khóa tiết này trước rồi nhấn Delete lại."
                    }
                )
                return false
            }
            // A no-op delete returns here before any undo entry or backup is made.
            if (affectedPlacements.isEmpty()) return false

            // The undo entry and backup are taken before the placements change, so Ctrl+Z and the
            // backup hold the state before the delete.
            rememberScheduleEdit()
            store.createAutomaticBackup(project, "before-delete-placement")
            val affectedIds = affectedPlacements.mapTo(mutableSetOf()) { it.id }
            val updated = project.copy(placements = project.placements.filterNot { it.id in affectedIds })
            updateProject(updated, preservePlacements = true)
            // This runs after the update but reads only assignments and subjects, which the copy
            // leaves unchanged.
            val subjectName = project.assignments
                .firstOrNull { it.id == selected.assignmentId }
                ?.let { assignment -> project.subjects.firstOrNull { it.id == assignment.subjectId }?.code }
                .orEmpty()
                .ifBlank { "đã chọn" }
            val message = if (group != null) {
                "Đã đưa tiết học chung $subjectName (${affectedPlacements.size} lớp) tại ${slotLabel(slot)} về danh sách chưa xếp. Có thể Ctrl+Z để hoàn tác."
            } else {
                "Đã đưa tiết $subjectName tại ${slotLabel(slot)} về danh sách chưa xếp. Có thể Ctrl+Z để hoàn tác."
            }
            setStatusMessage(message)
            true
        }.getOrElse { error ->
            setStatusMessage("Không thể xóa tiết khỏi thời khóa biểu: ${error.message}")
            // Any exception, including one from the backup, is reported and returns false.
            false
        }
    }

}
