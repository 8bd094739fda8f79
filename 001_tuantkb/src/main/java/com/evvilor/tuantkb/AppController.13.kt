package com.evvilor.tuantkb

class AppController(
) {
    fun deleteAppliedConstraints(keys: Set<String>) {
        if (keys.isEmpty()) {
            setStatusMessage("Chưa chọn ràng buộc cần xóa.")
            return
        }
        // This runs once, before any key is applied, even if no key ends up matching anything.
        rememberConstraintChange()
        // Every key applies to the accumulated copy, so several keys touching the same rule stack
        // up; the project is published once at the end.
        var nextProject = project
        keys.forEach { key ->
            // Keys are colon-separated: a constraint type code followed by its ids.
            val parts = key.split(":")
            when (parts.firstOrNull()) {
                "SC" -> {
                    // A key with too few parts is skipped silently; return@forEach moves on to the
                    // next key rather than leaving the function.
                    val subjectId = parts.getOrNull(1) ?: return@forEach
                    val classId = parts.getOrNull(2) ?: return@forEach
                    val field = parts.getOrNull(3) ?: return@forEach
                    val rule = nextProject.subjectClassRules.firstOrNull { it.subjectId == subjectId && it.classId == classId } ?: return@forEach
                    val updated = when (field) {
                        "SESSION" -> rule.copy(session = null)
                        "MAX" -> rule.copy(maxPerDay = null)
                        "MORNING_PERIODS" -> rule.copy(morningPeriods = null)
                        "AFTERNOON_PERIODS" -> rule.copy(afternoonPeriods = null)
                        "ONE" -> rule.copy(single = false)
                        "ALT" -> rule.copy(alternate = false)
                        else -> rule
                    }
                    // The old rule is dropped and the updated one re-added at the end of the list,
                    // unless clearing this field left it empty. For example, "SC:s1:c1:MAX" on a
                    // rule with only maxPerDay set removes that rule entirely.
                    nextProject = nextProject.copy(
                        subjectClassRules = nextProject.subjectClassRules.filterNot { it.subjectId == subjectId && it.classId == classId }
                            .let { if (updated.isEmpty) it else it + updated }
                    )
                }
                "CB" -> {
                    val subjectId = parts.getOrNull(1)
                    // "ALL" maps to a null classId, so "CB:s1:ALL" removes only rules stored
                    // without a class, not every class's rule for s1.
                    val classId = parts.getOrNull(2)?.takeIf { it != "ALL" }
                    nextProject = nextProject.copy(
                        subjectConsecutiveRules = nextProject.subjectConsecutiveRules.filterNot { it.subjectId == subjectId && it.classId == classId }
                    )
                }
                "TL" -> {
                    val teacherId = parts.getOrNull(1) ?: return@forEach
                    val field = parts.getOrNull(2) ?: return@forEach
                    val rule = nextProject.teacherLoadRules.firstOrNull { it.teacherId == teacherId } ?: return@forEach
                    val updated = when (field) {
                        "SESSIONS" -> rule.copy(sessions = null)
                        "AFTERNOON" -> rule.copy(afternoon = null)
                        "MORNING" -> rule.copy(morning = null)
                        "DAYS" -> rule.copy(days = null)
                        "PERIODS" -> rule.copy(periods = null)
                        "ONE" -> rule.copy(single = false)
                        "COMPACT" -> rule.copy(compact = false)
                        else -> rule
                    }
                    nextProject = nextProject.copy(
                        teacherLoadRules = nextProject.teacherLoadRules.filterNot { it.teacherId == teacherId }
                            .let { if (updated.isEmpty) it else it + updated }
                    )
                }
                "TU" -> {
                    val teacherId = parts.getOrNull(1)
                    nextProject = nextProject.copy(
                        teacherUnavailableSlots = nextProject.teacherUnavailableSlots.filterNot { it.teacherId == teacherId }
                    )
                }
                "CU" -> {
                    val classId = parts.getOrNull(1)
                    nextProject = nextProject.copy(
                        classUnavailableSlots = nextProject.classUnavailableSlots.filterNot { it.classId == classId }
                    )
                }
                "SU" -> {
                    val subjectId = parts.getOrNull(1)
                    val classId = parts.getOrNull(2)?.takeIf { it != "ALL" }
                    nextProject = nextProject.copy(
                        subjectUnavailableSlots = nextProject.subjectUnavailableSlots.filterNot { it.subjectId == subjectId && it.classId == classId }
                    )
                }
                "RU" -> {
                    val roomId = parts.getOrNull(1)
                    nextProject = nextProject.copy(
                        roomUnavailableSlots = nextProject.roomUnavailableSlots.filterNot { it.roomId == roomId }
                    )
                }
                "SS" -> {
                    val subjectId = parts.getOrNull(1)
                    nextProject = nextProject.copy(
                        subjectSessionRules = nextProject.subjectSessionRules.filterNot { it.subjectId == subjectId }
                    )
                }
                "CG" -> {
                    val id = parts.getOrNull(1)
                    nextProject = nextProject.copy(combinedLessonGroups = nextProject.combinedLessonGroups.filterNot { it.id == id })
                }
                "SG" -> {
                    // Deleting a group also removes every subjectGroupRule that points to it.
                    val id = parts.getOrNull(1)
                    nextProject = nextProject.copy(
                        subjectGroups = nextProject.subjectGroups.filterNot { it.id == id },
                        subjectGroupRules = nextProject.subjectGroupRules.filterNot { it.groupId == id }
                    )
                }
                "SH" -> {
                    val id = parts.getOrNull(1)
                    nextProject = nextProject.copy(shiftSplitGroups = nextProject.shiftSplitGroups.filterNot { it.id == id })
                }
            }
        }
        updateProject(nextProject)
        // The count is the number of keys given, not the number of rules actually changed.
        setStatusMessage("Đã xóa ${keys.size} ràng buộc đã chọn. Cần xếp lại TKB để áp dụng.")
    }
}
