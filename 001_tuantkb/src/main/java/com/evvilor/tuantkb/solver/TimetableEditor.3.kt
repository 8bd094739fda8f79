package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.timetableName

class TimetableEditor {

    fun suggestInsertions(
        project: SchoolProject,
        assignmentId: String,
        limit: Int = 5
    ): List<PlacementSuggestion> {
        val assignment = project.assignments.firstOrNull { it.id == assignmentId } ?: return emptyList()
        // The baseline penalty is computed once so every slot's delta is measured against the same
        // unchanged project.
        val beforePenalty = beautyPenalty(project, project.placements)
        val slots = allSlots(project)
        return slots.mapNotNull { slot ->
            val preview = previewInsert(project, assignmentId, slot)
            if (!preview.canApply) return@mapNotNull null
            // Any exception from applyInsert only drops this slot, and the other suggestions are
            // still built.
            val after = runCatching { applyInsert(project, preview) }.getOrNull() ?: return@mapNotNull null
            val afterPenalty = beautyPenalty(after, after.placements)
            val beautyDelta = afterPenalty - beforePenalty
            // A day missing from teachingDays gives -1, which is clamped to 0 so it ranks like the
            // first teaching day.
            val dayOrder = project.schedule.teachingDays.indexOf(slot.dayOfWeek).coerceAtLeast(0)
            // Lower scores rank first: relocations cost most, then beauty change and slot position.
            val moveCost = preview.relocationMoves.size * 420
            // Earlier days, earlier periods and non-Sunday slots rank first. For example, day
            // index 2, day 7, period 3 gives 14 + 35 + 4 = 53.
            val timeCost = dayOrder * 7 + (if (slot.dayOfWeek == 7) 35 else 0) + (slot.period - 1) * 2
            // The floor of -120 keeps a beauty gain from outweighing one relocation (420). For
            // example, one move with delta -300 scores 420 - 120 = 300 plus time cost.
            val score = moveCost + beautyDelta.coerceAtLeast(-120) + timeCost
            // Up to five reasons can be added, and only the first four distinct ones are kept.
            val reasons = buildList {
                if (preview.relocationMoves.isEmpty()) add("Không trùng giáo viên, lớp hoặc phòng")
                else add("Có thể tạo chỗ bằng cách điều chỉnh ${preview.relocationMoves.size} tiết đã xếp")
                add("Vẫn giữ nguyên các ràng buộc cứng")
                if (beautyDelta < 0) add("Giúp giảm khoảng trống của TKB")
                if (preview.relocationMoves.size <= 1) add("Ít ảnh hưởng TKB hiện tại")
                if (project.placements.none { placement ->
                        project.assignments.firstOrNull { it.id == placement.assignmentId }?.subjectId == assignment.subjectId &&
                            placement.dayOfWeek == slot.dayOfWeek && placement.session == slot.session
                    }) add("Phân bố môn học hợp lý hơn trong buổi")
            }.distinct().take(4)
            val label = when {
                preview.relocationMoves.isEmpty() && score <= 80 -> "Rất phù hợp"
                preview.relocationMoves.isEmpty() -> "Ưu tiên đẹp"
                else -> "Ít xung đột"
            }
            PlacementSuggestion(
                target = slot,
                preview = preview,
                score = score,
                label = label,
                reasons = reasons
            )
        }.sortedWith(
            compareBy<PlacementSuggestion> { it.score }
                .thenBy { if (it.preview.relocationMoves.isEmpty()) 0 else 1 }
                .thenBy { project.schedule.teachingDays.indexOf(it.target.dayOfWeek).coerceAtLeast(0) }
                .thenBy { it.target.period }
        ).take(limit.coerceAtLeast(1))
    }

    private fun previewInsertDirect(
        project: SchoolProject,
        assignmentId: String,
        target: TimetableSlot
    ): ManualInsertPreview {
        val assignment = project.assignments.firstOrNull { it.id == assignmentId }
            ?: return ManualInsertPreview(
                assignmentId = assignmentId,
                target = target,
                conflicts = listOf("Không tìm thấy tiết chưa xếp.")
            )
        val assignments = linkedAssignments(project, assignmentId)
        // This is a set so identical messages raised by several linked assignments appear once.
        val conflicts = mutableSetOf<String>()
        conflicts += validateTarget(project, target)
        assignments.forEach { linkedAssignment ->
            val current = project.placements.count { it.assignmentId == linkedAssignment.id }
            if (current >= linkedAssignment.periodsPerWeek) {
                conflicts += "Một lớp trong nhóm ghép đã được xếp đủ ${linkedAssignment.periodsPerWeek} tiết."
            }
        }
        val assignmentMap = project.assignments.associateBy { it.id }
        val existing = project.placements
            .filter { it.toSlot() == target }
        existing.forEach { current ->
            val otherAssignment = assignmentMap[current.assignmentId] ?: return@forEach
            assignments.forEach { linkedAssignment ->
                if (otherAssignment.classId == linkedAssignment.classId) {
                    conflicts += "Lớp ${project.classes.firstOrNull { it.id == linkedAssignment.classId }?.code ?: "?"} đã có tiết học tại ${slotLabel(target)}."
                }
                // Combined-class peers are meant to share teachers and rooms at the same slot, so
                // these overlaps are not conflicts for them.
                val sharedTeachers = if (areCombinedPeers(project, linkedAssignment.id, otherAssignment.id)) {
                    emptySet()
                } else {
                    linkedAssignment.teacherIds.toSet().intersect(otherAssignment.teacherIds.toSet())
                }
                sharedTeachers.forEach { teacherId ->
                    conflicts += "Giáo viên ${project.teachers.firstOrNull { it.id == teacherId }?.let(Teacher::timetableName) ?: "?"} đang dạy lớp khác tại ${slotLabel(target)}."
                }
                // A room clash counts only when both assignments name the same non-null normalized
                // room.
                if (!areCombinedPeers(project, linkedAssignment.id, otherAssignment.id) &&
                    normalizedRoomId(linkedAssignment.roomId) != null &&
                    normalizedRoomId(linkedAssignment.roomId) == normalizedRoomId(otherAssignment.roomId)
                ) {
                    conflicts += "Phòng chức năng ${project.rooms.firstOrNull { it.id == linkedAssignment.roomId }?.code ?: "?"} đang được sử dụng tại ${slotLabel(target)}."
                }
            }
        }
        val movingPlacements = assignments.map { linkedAssignment ->
            LessonPlacement(
                assignmentId = linkedAssignment.id,
                dayOfWeek = target.dayOfWeek,
                session = target.session,
                period = target.period
            )
        }
        val proposedPlacements = project.placements + movingPlacements
        // Advanced rules see the whole proposed timetable, and only the moving assignment ids are
        // marked as new.
        conflicts += validateAdvancedConstraints(project, proposedPlacements, movingPlacements.map { it.assignmentId }.toSet())
        return ManualInsertPreview(
            assignmentId = assignmentId,
            target = target,
            conflicts = conflicts.toList(),
            affectedAssignmentIds = movingPlacements.map { it.assignmentId }
        )
    }

    private companion object
}
