package com.evvilor.tuantkb

import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.CampusTravelRule
import com.evvilor.tuantkb.domain.ScheduleConfig
import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.teacherExactKey
import com.evvilor.tuantkb.domain.withScheduleConversion
import java.util.Locale

class AppController(private val store: ProjectStore) {

    fun assignCampus(ids: Set<String>, campusId: String, rooms: Boolean = false) {
        // An unknown campus id is a silent no-op, and ids that match nothing are ignored.
        if (project.campuses.none { it.id == campusId }) return
        val updated = if (rooms) {
            project.copy(rooms = project.rooms.map { if (it.id in ids) it.copy(campusId = campusId) else it })
        } else {
            project.copy(classes = project.classes.map { if (it.id in ids) it.copy(campusId = campusId) else it })
        }
        updateProject(updated)
    }


    fun saveTravelRule(rule: CampusTravelRule) {
        if (rule.fromCampusId == rule.toCampusId) return
        if (rule.freePeriods !in 0..10) return
        // A rule covers both directions, so any existing rule for the same campus pair is replaced.
        val pair = setOf(rule.fromCampusId, rule.toCampusId)
        val kept = project.campusTravelRules.filterNot { setOf(it.fromCampusId, it.toCampusId) == pair }
        updateProject(project.copy(campusTravelRules = kept + rule))
    }


    fun preferCampusConsolidation(enabled: Boolean) {
        updateProject(project.copy(campusConsolidation = enabled))
    }


    /**
     * Returns true when the config is unchanged and false while solving. With placements present,
     * the caller must pass confirmed = true after asking the user.
     */
    fun updateSchedule(config: ScheduleConfig, confirmed: Boolean = false): Boolean {
        if (config == project.schedule) return true
        if (isSolving) return false
        if (!confirmed && project.placements.isNotEmpty()) {
            setStatusMessage("Cần xác nhận thay đổi cấu hình tuần học.")
            return false
        }
        return try {
            val before = project
            val adjusted = before.withScheduleConversion(config)
            // The backup holds the pre-change project and is written before the autosave. If
            // conversion, backup or autosave throws, setProject is never reached and the current
            // project stays as it was.
            store.createAutomaticBackup(before, "before-schedule-change")
            val updated = adjusted.touch()
            store.saveAutosave(updated)
            rememberScheduleEdit()
            setProject(updated)
            setUnplacedLessons(calculateUnplaced(project))
            refreshPlacementIntegrityWarning()
            // Dropped count is before minus after. For example, 30 placements becoming 27 reports
            // 3 lessons moved back to unplaced.
            setStatusMessage(
                "Đã đổi cấu hình; giữ ${updated.placements.size} tiết, đưa ${before.placements.size - updated.placements.size} tiết ngoài lịch mới về Chưa xếp."
            )
            true
        } catch (error: Throwable) {
            setStatusMessage("Không thể đổi cấu hình: ${error.message}")
            false
        }
    }


    fun addClass(code: String, selectedGrade: Int? = null, selectedCampusId: String? = null): Boolean {
        val clean = code.trim().uppercase(Locale.ROOT)
        // Grade comes from the leading digits: "10A1" gives 10, "A1" gives null.
        val derivedGrade = clean.takeWhile(Char::isDigit).toIntOrNull()
        val grade = selectedGrade ?: derivedGrade
        if (clean.isBlank() || grade == null || grade !in project.school.schoolType.grades) {
            setStatusMessage("Mã lớp phải bắt đầu bằng khối hợp lệ: ${project.school.schoolType.grades.joinToString()}.")
            return false
        }
        // A code without leading digits takes the selected grade. Otherwise the two must agree.
        if (derivedGrade != null && derivedGrade != grade) {
            setStatusMessage("Khối đã chọn không khớp với mã lớp $clean.")
            return false
        }
        if (project.classes.any { teacherExactKey(it.code) == teacherExactKey(clean) }) {
            setStatusMessage("Lớp $clean đã tồn tại.")
            return false
        }
        // With multiple campuses and none selected, the class stays unassigned (""). With a single
        // campus it takes the first one, or "" if there are no campuses.
        val campusId = selectedCampusId ?: if (project.school.multipleCampuses) "" else project.campuses.firstOrNull()?.id.orEmpty()
        updateProject(project.copy(classes = project.classes + SchoolClass(code = clean, grade = grade, campusId = campusId)))
        setStatusMessage("Đã thêm lớp $clean.")
        return true
    }


    fun updateClass(item: SchoolClass, code: String, campusId: String? = null): Boolean {
        val clean = code.trim().uppercase(Locale.ROOT)
        // Unlike addClass, the grade here always comes from the code.
        val detectedGrade = clean.takeWhile(Char::isDigit).toIntOrNull()
        if (clean.isBlank() || detectedGrade == null || detectedGrade !in project.school.schoolType.grades) {
            setStatusMessage("Mã lớp phải bắt đầu bằng khối hợp lệ: ${project.school.schoolType.grades.joinToString()}.")
            return false
        }
        // The class itself is excluded, so keeping its current code passes.
        if (project.classes.any { it.id != item.id && teacherExactKey(it.code) == teacherExactKey(clean) }) {
            setStatusMessage("Lớp $clean đã tồn tại.")
            return false
        }
        // A display name that still mirrors the old code follows the new code.
        val nextDisplay = if (item.displayName == item.code) clean else item.displayName
        val updatedClass = item.copy(code = clean, grade = detectedGrade, displayName = nextDisplay, campusId = campusId ?: item.campusId)
        updateProject(project.copy(classes = project.classes.map { if (it.id == item.id) updatedClass else it }), preservePlacements = true)
        setStatusMessage("Đã cập nhật lớp $clean.")
        return true
    }

}
