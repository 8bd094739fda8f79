package com.evvilor.tuantkb

import androidx.compose.runtime.mutableStateOf
import com.evvilor.tuantkb.data.TimetableHistoryEntry
import com.evvilor.tuantkb.domain.Campus
import com.evvilor.tuantkb.domain.CampusTravelMode
import com.evvilor.tuantkb.domain.CampusTravelRule
import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.SchoolInfo
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.ValidationIssue
import com.evvilor.tuantkb.domain.teacherExactKey
import com.evvilor.tuantkb.validation.ProjectValidator
import kotlin.collections.ArrayDeque

class AppController {
    private val timetableHistoryState = mutableStateOf(emptyList<TimetableHistoryEntry>())
    private val scheduleUndo = ArrayDeque<SchoolProject>()
    private val scheduleRedo = ArrayDeque<SchoolProject>()
    private val constraintUndo = ArrayDeque<ConstraintSnapshot>()
    private val constraintRedo = ArrayDeque<ConstraintSnapshot>()
    private var validationCacheProject: SchoolProject? = null
    private var validationCache: List<ValidationIssue> = emptyList()
    private val exportCampusIdsState = mutableStateOf<Set<String>>(emptySet())
    private val exportEachCampusState = mutableStateOf(true)
    private val exportClassesState = mutableStateOf(true)
    private val exportTeachersState = mutableStateOf(true)
    private val exportRoomsState = mutableStateOf(true)

    var timetableHistory: List<TimetableHistoryEntry>
        get() = timetableHistoryState.value
        private set(value) { timetableHistoryState.value = value }

    val canUndoSchedule: Boolean get() = scheduleUndo.isNotEmpty()
    val canRedoSchedule: Boolean get() = scheduleRedo.isNotEmpty()
    val canUndoConstraints: Boolean get() = constraintUndo.isNotEmpty()
    val canRedoConstraints: Boolean get() = constraintRedo.isNotEmpty()

    /**
     * Clamped to 1..10 minutes, so 0 becomes 1 and 30 becomes 10.
     */
    fun updateSolveTimeLimitMinutes(minutes: Int) { solveTimeLimitMinutes = minutes.coerceIn(1, 10) }

    // Re-validates only when the project instance has changed.
    val validationIssues: List<ValidationIssue>
        get() {
            // Compares by reference, not equals, so even a structurally equal copy of the project
            // triggers a fresh validation.
            if (validationCacheProject !== project) {
                validationCacheProject = project
                validationCache = ProjectValidator.validate(project)
            }
            return validationCache
        }

    val canSchedule: Boolean
        get() = validationIssues.none { it.severity == IssueSeverity.ERROR }

    val isFirstScheduleReady: Boolean
        get() = project.placements.isEmpty() &&
            project.assignments.sumOf { it.periodsPerWeek.toLong() } > 0L &&
            canSchedule

    fun updateSchool(info: SchoolInfo) {
        // Refuses the change if any existing class grade falls outside the new school type, and
        // leaves the project untouched.
        if (project.classes.any { it.grade !in info.schoolType.grades }) {
            statusMessage = "Không đổi cấp học: có lớp ngoài khối ${info.schoolType.grades.joinToString()}."
            return
        }
        updateProject(project.copy(school = info))
    }

    var exportCampusIds: Set<String>
        get() = exportCampusIdsState.value
        set(value) { exportCampusIdsState.value = value }
    var exportEachCampus: Boolean
        get() = exportEachCampusState.value
        set(value) { exportEachCampusState.value = value }
    var exportClasses: Boolean
        get() = exportClassesState.value
        set(value) { exportClassesState.value = value }
    var exportTeachers: Boolean
        get() = exportTeachersState.value
        set(value) { exportTeachersState.value = value }
    var exportRooms: Boolean
        get() = exportRoomsState.value
        set(value) { exportRoomsState.value = value }

    fun setMultipleCampuses(enabled: Boolean) {
        if (!enabled) {
            // Move every class and room to the first campus and clear teachers' campus lists.
            val onlyCampus = project.campuses.firstOrNull() ?: Campus()
            updateProject(
                project.copy(
                    school = project.school.copy(multipleCampuses = false),
                    campusTravelRules = emptyList(),
                    classes = project.classes.map { it.copy(campusId = onlyCampus.id) },
                    teachers = project.teachers.map { it.copy(campusIds = emptyList()) },
                    rooms = project.rooms.map { it.copy(campusId = onlyCampus.id) }
                )
            )
            return
        }
        // One default rule per unordered campus pair.
        val defaultRules = if (enabled) {
            // Each campus pairs only with campuses after it. For example, campuses A, B, C give
            // A-B, A-C and B-C, which is 3 rules of one free period each.
            project.campuses.flatMapIndexed { index, from ->
                project.campuses.drop(index + 1).map { to ->
                    CampusTravelRule(from.id, to.id, CampusTravelMode.FREE_PERIODS, 1)
                }
            }
        } else {
            emptyList()
        }
        // Keep an existing rule for the same pair, in either direction.
        val rules = if (enabled) {
            // The result follows current campus order, so a stored rule for a pair with a deleted
            // campus is dropped; a kept rule keeps its own direction and settings.
            defaultRules.map { rule ->
                project.campusTravelRules.firstOrNull { existing ->
                    setOf(existing.fromCampusId, existing.toCampusId) == setOf(rule.fromCampusId, rule.toCampusId)
                } ?: rule
            }
        } else {
            project.campusTravelRules
        }
        updateProject(
            project.copy(
                school = project.school.copy(multipleCampuses = enabled),
                campusTravelRules = rules
            )
        )
    }

    fun saveCampus(campus: Campus) {
        // Names are compared through teacherExactKey, and the campus's own id is skipped, so
        // saving it unchanged is not a duplicate. Whitespace-only names count as blank.
        if (campus.name.isBlank() ||
            project.campuses.any { it.id != campus.id && teacherExactKey(it.name) == teacherExactKey(campus.name) }
        ) {
            statusMessage = "Tên cơ sở không được trống hoặc trùng."
            return
        }
        updateProject(
            project.copy(
                campuses = project.campuses.filterNot { it.id == campus.id } + campus.copy(name = campus.name.trim())
            )
        )
    }

    fun removeCampus(id: String) {
        if (project.campuses.size <= 1 ||
            project.classes.any { it.campusId == id } ||
            project.rooms.any { it.campusId == id }
        ) {
            statusMessage = "Chỉ xóa cơ sở không còn lớp/phòng và phải giữ ít nhất một cơ sở."
            return
        }
        updateProject(
            project.copy(
                campuses = project.campuses.filterNot { it.id == id },
                campusTravelRules = project.campusTravelRules.filterNot { it.fromCampusId == id || it.toCampusId == id }
            )
        )
    }
}
