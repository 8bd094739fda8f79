/*
 * Holds one school project in Compose snapshot state and sends almost all edits through
 * updateProject. That method normalizes the new copy and clears placements after structural
 * changes unless asked to keep them. It then recomputes unplaced lessons, autosaves and rechecks
 * placement integrity. Catalog and constraint methods check input, cascade deletions and report
 * through statusMessage; constraint edits push a ConstraintSnapshot for undo, while timetable
 * edits push the whole project. Excel imports merge rows by id, and assignment import is split
 * into an analyze step and a confirm step. Solving, optimization and bottleneck relief are suspend
 * functions that back up first, set busy flags and reject results that fail the integrity check.
 */
package com.evvilor.tuantkb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.forCampuses
import com.evvilor.tuantkb.domain.subjectUnavailableAt
import com.evvilor.tuantkb.data.TimetableHistoryEntry
import com.evvilor.tuantkb.domain.AssignmentImportResult
import com.evvilor.tuantkb.domain.Campus
import com.evvilor.tuantkb.domain.CampusTravelMode
import com.evvilor.tuantkb.domain.CampusTravelRule
import com.evvilor.tuantkb.domain.ClassUnavailableSlot
import com.evvilor.tuantkb.domain.CombinedLessonGroup
import com.evvilor.tuantkb.domain.ExcelTimetableExportOption
import com.evvilor.tuantkb.domain.FixedLessonPlacement
import com.evvilor.tuantkb.domain.ImportIssue
import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.Room
import com.evvilor.tuantkb.domain.RoomUnavailableSlot
import com.evvilor.tuantkb.domain.ScheduleConfig
import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.SchoolInfo
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.ShiftSplitGroup
import com.evvilor.tuantkb.domain.Subject
import com.evvilor.tuantkb.domain.SubjectClassRule
import com.evvilor.tuantkb.domain.SubjectConsecutiveRule
import com.evvilor.tuantkb.domain.SubjectGroup
import com.evvilor.tuantkb.domain.SubjectGroupRule
import com.evvilor.tuantkb.domain.SubjectSessionMode
import com.evvilor.tuantkb.domain.SubjectSessionRule
import com.evvilor.tuantkb.domain.SubjectUnavailableSlot
import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.TeacherLoadRule
import com.evvilor.tuantkb.domain.TeacherUnavailableSlot
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.ValidationIssue
import com.evvilor.tuantkb.domain.campusPlacementErrors
import com.evvilor.tuantkb.domain.combinedGroupForAssignment
import com.evvilor.tuantkb.domain.effectiveMaxPeriodsPerSession
import com.evvilor.tuantkb.domain.effectiveSubjectSessionRule
import com.evvilor.tuantkb.domain.newId
import com.evvilor.tuantkb.domain.subjectClassRule
import com.evvilor.tuantkb.domain.subjectConsecutiveRule
import com.evvilor.tuantkb.domain.suggestedTeacherShortName
import com.evvilor.tuantkb.domain.teacherExactKey
import com.evvilor.tuantkb.domain.teacherLoadRule
import com.evvilor.tuantkb.domain.timetableName
import com.evvilor.tuantkb.domain.withScheduleConversion
import com.evvilor.tuantkb.domain.withTeacherShortNames
import com.evvilor.tuantkb.excel.AssignmentTemplateLayout
import com.evvilor.tuantkb.excel.ExcelExporter
import com.evvilor.tuantkb.excel.ExcelImporter
import com.evvilor.tuantkb.excel.SolveDiagnosticExportRow
import com.evvilor.tuantkb.solver.BasicTimetableSolver
import com.evvilor.tuantkb.solver.ManualInsertPreview
import com.evvilor.tuantkb.solver.ManualMovePreview
import com.evvilor.tuantkb.solver.OptimizationMode
import com.evvilor.tuantkb.solver.OptimizationProfile
import com.evvilor.tuantkb.solver.OptimizationStopReason
import com.evvilor.tuantkb.solver.PlacementIntegrityIssue
import com.evvilor.tuantkb.solver.PlacementSuggestion
import com.evvilor.tuantkb.solver.SolverProgress
import com.evvilor.tuantkb.solver.TimetableEditor
import com.evvilor.tuantkb.solver.TimetableSlot
import com.evvilor.tuantkb.solver.UnplacedLesson
import com.evvilor.tuantkb.solver.slotLabel
import com.evvilor.tuantkb.validation.CampusValidator
import com.evvilor.tuantkb.validation.ProjectValidator
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.collections.eachCount
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Formats the savedAt time of a restored timetable snapshot as day/month/year with a 24-hour clock
 * and seconds, for the status message in restoreTimetableSnapshot.
 */
private val VIETNAMESE_DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")

/**
 * Holds UI-facing state in Compose snapshot state so readers recompose on change. The default
 * arguments allow construction without parameters.
 *
 * Front for timetable edits: validates requests against the current project, records undo and
 * backups, and reports results through statusMessage.
 */
class AppController(
    private val store: ProjectStore = ProjectStore(),
    private val excelImporter: ExcelImporter = ExcelImporter(),
    internal val excelExporter: ExcelExporter = ExcelExporter(),
    private val solver: BasicTimetableSolver = BasicTimetableSolver(),
    private val timetableEditor: TimetableEditor = TimetableEditor(),
) {
    // Read once when the controller is built: the autosaved project if the store returns one,
    // otherwise a new empty SchoolProject. Later initializers (unplacedLessons, timetableHistory)
    // read this value, so it must stay declared above them. Outside this class it can only be
    // replaced through the methods below.
    var project by mutableStateOf(store.loadAutosave() ?: SchoolProject())
        private set
    // The setter is internal rather than private, so code in the same module that receives this
    // controller (such as exportSelectedExcelBlock) can report results here. Most methods
    // overwrite it last, so the last write in a call is the one shown.
    var statusMessage by mutableStateOf("Dữ liệu được tự động lưu sau mỗi thay đổi.")
        internal set
    // Cảnh báo toàn vẹn xếp tiết (chỉ đọc). Rỗng = bình thường.
    var placementIntegrityWarning by mutableStateOf<List<PlacementIntegrityIssue>>(emptyList())
        private set
    // Set only by focusAssignmentClass; nothing in this class clears it back to null, so it keeps
    // the last requested class id.
    var assignmentFocusClassId by mutableStateOf<String?>(null)
        private set

    // Public way for callers outside this class to put a message in statusMessage without going
    // through an edit method.
    fun showStatus(message: String) {
        statusMessage = message
    }

    fun focusAssignmentClass(classId: String) {
        assignmentFocusClassId = classId
    }
    // Thông báo về ô xếp cố định; null khi không có.
    var fixedPlacementNotice by mutableStateOf<String?>(null)
        private set
    // Replaced as a whole by each import or analysis, not appended to. clearImportReport,
    // restoreBackup and newProject reset it to empty. exportClassImportErrors writes whatever list
    // is current.
    var importIssues by mutableStateOf<List<ImportIssue>>(emptyList())
        private set
    // Result of the last assignment analysis, with the schedule-conflict error appended when one
    // applies. It stays null until importAssignments runs, and cancelAssignmentImport sets it back
    // to null.
    var assignmentImportPreview by mutableStateOf<AssignmentImportResult?>(null)
        private set
    // The file chosen for the pending assignment import. It is set before parsing starts, so it
    // stays set even when parsing fails.
    var assignmentImportFile by mutableStateOf<Path?>(null)
        private set
    // The project as it was when the assignment file was analyzed. confirmAssignmentImport
    // compares the current project against it with equality and refuses to commit if anything
    // changed in between.
    private var assignmentImportBaseline: SchoolProject? = null
    // The merged project that confirmAssignmentImport will commit. It stays null when the analysis
    // produced any ERROR issue or no assignment rows, and then confirm does nothing.
    private var assignmentImportCandidate: SchoolProject? = null
    // The last class file that was imported, kept so exportClassImportErrors can copy it into an
    // error workbook. It is set before the import can fail.
    var lastClassImportPath by mutableStateOf<Path?>(null)
        private set
    // Incremented at the very start of each importClasses call, before anything can fail, so the
    // value changes even when the same path is imported twice in a row.
    var classImportAttempt by mutableStateOf(0)
        private set

    // Each assignment with fewer placements than periodsPerWeek, together with the number of
    // periods still missing. Computed from the initial project here and recomputed by
    // updateProject and by every method below that assigns project directly.
    var unplacedLessons by mutableStateOf<List<UnplacedLesson>>(calculateUnplaced(project))
        private set
    // True while solveTimetable or optimizeTimetable runs. It blocks a second run, blocks
    // updateSchedule, and makes the relief and auto-finish methods wait or refuse.
    var isSolving by mutableStateOf(false)
        private set
    // Đã yêu cầu dừng giải nhưng lần giải hiện tại có thể chưa thoát.
    var isStoppingSolver by mutableStateOf(false)
        private set
    // Set together with isSolving only by optimizeTimetable, so readers can tell an optimization
    // run from a normal solve.
    var optimizationInProgress by mutableStateOf(false)
        private set
    // Null while no run is active. The solver callback writes it from a background dispatcher
    // inside Snapshot.withMutableSnapshot, and the final reset happens after the run returns.
    var solverProgress by mutableStateOf<SolverProgress?>(null)
        private set
    // Summary of the last finished run. It is cleared when a run starts and set only on success,
    // so a null after solveTimetable returns means the run failed. autoFinishTimetable relies on
    // this.
    var solveCompletion by mutableStateOf<SolveCompletionInfo?>(null)
        private set

    // True only during the constraint and smart-repair phase of applyBottleneckReliefsAndContinue.
    // It is cleared before that method starts the solver.
    var isApplyingBottleneckRelief by mutableStateOf(false)
        private set
    // True while autoFinishTimetable runs its rounds. It also guards against a second concurrent
    // auto-finish.
    var isAutoFinishingTail by mutableStateOf(false)
        private set
    // Set to true in autoFinishTimetable's finally block whatever the outcome, including a thrown
    // error. A fresh solve (not seeded from current placements) sets it back to false.
    private var automaticTailCompleted by mutableStateOf(false)
    val autoTailCompleted: Boolean
        get() = automaticTailCompleted
    // Thông báo tiến độ khi đang gỡ nút thắt.
    var bottleneckReliefProgressMessage by mutableStateOf("")
        private set
    // Ghi nhớ các nút gỡ đã áp dụng.
    private var appliedBottleneckReliefIds by mutableStateOf<Set<String>>(emptySet())

    // Khởi tạo cảnh báo ngay khi mở project.
    init { refreshPlacementIntegrityWarning() }

    // Minutes used by solveTimetable when no override is passed. The updater clamps it to 1..10.
    var solveTimeLimitMinutes by mutableStateOf(3)
        private set
    // Saved timetable snapshots for the current project id. It is refreshed after a successful
    // solve and after restoreBackup and newProject, which may change the project id.
    var timetableHistory by mutableStateOf(store.listTimetableSnapshots(project.id))
        private set

    // Whole-project states for undo of timetable edits, capped at 100 by rememberScheduleEdit.
    // Both stacks are cleared at the start of every solveTimetable run and by restoreBackup and
    // newProject.
    private val scheduleUndo = ArrayDeque<SchoolProject>()
    private val scheduleRedo = ArrayDeque<SchoolProject>()
    // Only the constraint lists are stored, capped at 40. Undo and redo copy them back through
    // updateProject, so catalog and assignment edits made since then are kept. Placements are
    // cleared if the restored lists differ from the current ones.
    private val constraintUndo = ArrayDeque<ConstraintSnapshot>()
    private val constraintRedo = ArrayDeque<ConstraintSnapshot>()

    // Cờ yêu cầu dừng giải (cooperative-cancel).
    @Volatile private var stopSolvingRequested = false

    // Cache kết quả kiểm tra theo project.
    private var validationCacheProject: SchoolProject? = null
    // Issues for validationCacheProject. Both fields change together only inside the
    // validationIssues getter.
    private var validationCache: List<ValidationIssue> = emptyList()


    // Export choices held as MutableState and exposed below as plain var properties, so readers of
    // those properties still recompose when a value changes.
    private val exportCampusIdsState = mutableStateOf<Set<String>>(emptySet())
    private val exportEachCampusState = mutableStateOf(true)
    private val exportClassesState = mutableStateOf(true)
    private val exportTeachersState = mutableStateOf(true)
    private val exportRoomsState = mutableStateOf(true)

    val canUndoSchedule: Boolean get() = scheduleUndo.isNotEmpty()
    val canRedoSchedule: Boolean get() = scheduleRedo.isNotEmpty()
    val canUndoConstraints: Boolean get() = constraintUndo.isNotEmpty()
    val canRedoConstraints: Boolean get() = constraintRedo.isNotEmpty()

    // Out-of-range input is clamped, not rejected: 0 becomes 1 and 15 becomes 10.
    fun updateSolveTimeLimitMinutes(minutes: Int) { solveTimeLimitMinutes = minutes.coerceIn(1, 10) }

    // Re-validates only when the project instance has changed.
    val validationIssues: List<ValidationIssue>
        get() {
            // This is an identity check. updateProject and the direct writers always assign a new
            // instance (copy plus touch), so any change triggers a new validation. A freshly
            // touched project that is otherwise equal is also revalidated.
            if (validationCacheProject !== project) {
                validationCacheProject = project
                validationCache = ProjectValidator.validate(project)
            }
            return validationCache
        }

    // Only ERROR severity blocks scheduling; warnings do not.
    val canSchedule: Boolean
        get() = validationIssues.none { it.severity == IssueSeverity.ERROR }

    // Requires no placements yet, at least one assigned period, and no validation errors. Periods
    // are summed as Long so a very large total cannot wrap around to a negative Int.
    val isFirstScheduleReady: Boolean
        get() = project.placements.isEmpty() &&
            project.assignments.sumOf { it.periodsPerWeek.toLong() } > 0L &&
            canSchedule

    fun updateSchool(info: SchoolInfo) {
        // Refuses the change when any existing class grade is outside the grades of the new school
        // type. For example, switching to a type whose grades are 6..9 is rejected while a grade
        // 10 class exists.
        if (project.classes.any { it.grade !in info.schoolType.grades }) {
            statusMessage = "Không đổi cấp học: có lớp ngoài khối ${info.schoolType.grades.joinToString()}."
            return
        }
        // A change of schoolType is one of the structural fields in updateProject, so saving a
        // different type clears all placements.
        updateProject(project.copy(school = info))
    }

    // The five export properties below only forward to their MutableState holders. newProject
    // resets the campus set and exportEachCampus; the other flags keep their values.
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

    // Turning the option off moves classes and rooms to the first campus, clears teacher campus
    // labels and drops travel rules. Turning it on rebuilds the travel rules for the current
    // campus pairs. Both paths change structural fields, so placements are cleared.
    fun setMultipleCampuses(enabled: Boolean) {
        if (!enabled) {
            // Move every class and room to the first campus and clear teachers' campus lists.
            val onlyCampus = project.campuses.firstOrNull() ?: Campus()
            updateProject(
                project.copy(
                    school = project.school.copy(multipleCampuses = false),
                    campusTravelRules = emptyList(),
                    classes = project.classes.map { it.copy(campusId = onlyCampus.id) },
                    teachers = project.teachers.map { it.copy(campusLabels = emptyList()) },
                    rooms = project.rooms.map { it.copy(campusId = onlyCampus.id) }
                )
            )
            return
        }
        // One default rule per unordered campus pair.
        val defaultRules = if (enabled) {
            // Builds one rule for each unordered pair of campuses, each with FREE_PERIODS and 1.
            // For campuses A, B and C this gives A–B, A–C and B–C; n campuses give n(n-1)/2 rules.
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
            // The set comparison matches either direction, so an existing B→A rule replaces the
            // default A→B rule and keeps its own direction and value. Existing rules for pairs no
            // longer in the campus list are dropped because only current pairs are mapped.
            defaultRules.map { rule ->
                project.campusTravelRules.firstOrNull { existing ->
                    setOf(existing.fromCampusId, existing.toCampusId) == setOf(rule.fromCampusId, rule.toCampusId)
                } ?: rule
            }
        } else {
            project.campusTravelRules
        }
        // campusTravelRules and multipleCampuses are both structural in updateProject, so this
        // clears placements whenever the rules or the flag actually change.
        updateProject(
            project.copy(
                school = project.school.copy(multipleCampuses = enabled),
                campusTravelRules = rules
            )
        )
    }

    // Upserts by id: any campus with this id is removed and the trimmed copy is appended, so an
    // edited campus moves to the end of the list. The name clash check compares teacherExactKey of
    // names and skips the campus itself.
    fun saveCampus(campus: Campus) {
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
        // Removal needs at least two campuses and no class or room still pointing at this id.
        // Teachers' campus labels are not checked here.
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

    // The rooms flag decides whether ids refer to rooms or classes. An unknown campus id makes the
    // call do nothing, and ids matching no item are ignored without a message.
    fun assignCampus(ids: Set<String>, campusId: String, rooms: Boolean = false) {
        if (project.campuses.none { it.id == campusId }) return
        val updated = if (rooms) {
            project.copy(rooms = project.rooms.map { if (it.id in ids) it.copy(campusId = campusId) else it })
        } else {
            project.copy(classes = project.classes.map { if (it.id in ids) it.copy(campusId = campusId) else it })
        }
        updateProject(updated)
    }


    fun saveTravelRule(rule: CampusTravelRule) {
        // Invalid rules return silently with no status message: a campus paired with itself, or
        // freePeriods outside 0..10.
        if (rule.fromCampusId == rule.toCampusId) return
        if (rule.freePeriods !in 0..10) return
        // A rule covers both directions, so any existing rule for the same campus pair is replaced.
        val pair = setOf(rule.fromCampusId, rule.toCampusId)
        val kept = project.campusTravelRules.filterNot { setOf(it.fromCampusId, it.toCampusId) == pair }
        updateProject(project.copy(campusTravelRules = kept + rule))
    }


    fun preferCampusConsolidation(enabled: Boolean) {
        // preferCampusConsolidation is not one of the structural fields compared in updateProject,
        // so toggling it keeps the current placements.
        updateProject(project.copy(preferCampusConsolidation = enabled))
    }


    // Returns true with no write when the config is unchanged, and false while solving. With
    // placements present the caller must pass confirmed = true; otherwise a message asks for
    // confirmation and nothing changes.
    fun updateSchedule(config: ScheduleConfig, confirmed: Boolean = false): Boolean {
        if (config == project.schedule) return true
        if (isSolving) return false
        if (!confirmed && project.placements.isNotEmpty()) {
            statusMessage = "Cần xác nhận thay đổi cấu hình tuần học."
            return false
        }
        return try {
            val before = project
            // withScheduleConversion maps the existing placements onto the new week instead of
            // clearing them. Periods that no longer fit are dropped and show up again as unplaced.
            val adjusted = before.withScheduleConversion(config)
            // The backup holds the pre-change project and is written before the autosave. If
            // conversion, backup or autosave throws, the project is never replaced and the current
            // project stays as it was.
            store.createAutomaticBackup(before, "before-schedule-change")
            // Bypasses updateProject on purpose: updateProject would see the schedule change as
            // structural and clear every placement. The converted placements are kept, and the old
            // project is pushed for schedule undo only after the autosave succeeds.
            val updated = adjusted.touch()
            store.saveAutosave(updated)
            rememberScheduleEdit()
            project = updated
            unplacedLessons = calculateUnplaced(project)
            refreshPlacementIntegrityWarning()
            // The second number is the count of dropped periods. For example, 120 placements
            // before and 112 after reports 112 kept and 8 moved back to unplaced.
            statusMessage = 
                "Đã đổi cấu hình; giữ ${updated.placements.size} tiết, đưa ${before.placements.size - updated.placements.size} tiết ngoài lịch mới về Chưa xếp."
            
            true
        } catch (error: Throwable) {
            statusMessage = "Không thể đổi cấu hình: ${error.message}"
            false
        }
    }


    fun addClass(code: String, selectedGrade: Int? = null, selectedCampusId: String? = null): Boolean {
        // The code is trimmed and upper-cased with Locale.ROOT, and the grade is taken from its
        // leading digits. For example, " 10a1" becomes "10A1" with grade 10. "A1" has no leading
        // digits, so it needs selectedGrade.
        val clean = code.trim().uppercase(Locale.ROOT)
        val derivedGrade = clean.takeWhile(Char::isDigit).toIntOrNull()
        val grade = selectedGrade ?: derivedGrade
        if (clean.isBlank() || grade == null || grade !in project.school.schoolType.grades) {
            statusMessage = "Mã lớp phải bắt đầu bằng khối hợp lệ: ${project.school.schoolType.grades.joinToString()}."
            return false
        }
        // The mismatch check runs only when the code starts with digits. A code like "A1" accepts
        // any valid selected grade, but "10A1" with selected grade 11 is refused.
        if (derivedGrade != null && derivedGrade != grade) {
            statusMessage = "Khối đã chọn không khớp với mã lớp $clean."
            return false
        }
        // Uniqueness uses teacherExactKey for class codes too, the same key used for teachers,
        // subjects and rooms.
        if (project.classes.any { teacherExactKey(it.code) == teacherExactKey(clean) }) {
            statusMessage = "Lớp $clean đã tồn tại."
            return false
        }
        // An explicit campus wins. Otherwise, in multi-campus mode the class is left with an empty
        // campus id; in single-campus mode it gets the first campus, or an empty id when there is
        // none.
        val campusId = selectedCampusId ?: if (project.school.multipleCampuses) "" else project.campuses.firstOrNull()?.id.orEmpty()
        updateProject(project.copy(classes = project.classes + SchoolClass(code = clean, grade = grade, campusId = campusId)))
        statusMessage = "Đã thêm lớp $clean."
        return true
    }


    // Unlike addClass, the grade is always derived from the code's leading digits, so a code
    // without leading digits is rejected. preservePlacements keeps the timetable even though the
    // classes list changes.
    fun updateClass(item: SchoolClass, code: String, campusId: String? = null): Boolean {
        val clean = code.trim().uppercase(Locale.ROOT)
        val detectedGrade = clean.takeWhile(Char::isDigit).toIntOrNull()
        if (clean.isBlank() || detectedGrade == null || detectedGrade !in project.school.schoolType.grades) {
            statusMessage = "Mã lớp phải bắt đầu bằng khối hợp lệ: ${project.school.schoolType.grades.joinToString()}."
            return false
        }
        if (project.classes.any { it.id != item.id && teacherExactKey(it.code) == teacherExactKey(clean) }) {
            statusMessage = "Lớp $clean đã tồn tại."
            return false
        }
        // A display name that still mirrors the old code follows the new code.
        val nextDisplay = if (item.displayName == item.code) clean else item.displayName
        val updatedClass = item.copy(code = clean, grade = detectedGrade, displayName = nextDisplay, campusId = campusId ?: item.campusId)
        // Replaces the class in place by id, so list order is unchanged and existing placements
        // keep pointing at the same class id.
        updateProject(project.copy(classes = project.classes.map { if (it.id == item.id) updatedClass else it }), preservePlacements = true)
        statusMessage = "Đã cập nhật lớp $clean."
        return true
    }

    // Returns false with a message for an unknown campus, false without a message for an unknown
    // class, and true without writing when the campus is already set.
    fun updateClassCampus(classId: String, campusId: String): Boolean {
        if (project.campuses.none { it.id == campusId }) {
            statusMessage = "Phân hiệu chưa được khai báo."
            return false
        }
        val sc = project.classes.firstOrNull { it.id == classId } ?: return false
        if (sc.campusId == campusId) {
            return true
        }
        updateProject(project.copy(classes = project.classes.map {
            if (it.id == classId) it.copy(campusId = campusId) else it
        }), true)
        statusMessage = "Đã cập nhật phân hiệu lớp ${sc.code}."
        return true
    }


    // The classes list compares by order, so a sort that changes the order counts as structural in
    // updateProject and clears all placements. reversed() flips the whole comparator result.
    fun sortClasses(ascending: Boolean = true) { val comparator = SortClassesCodeComparator<SchoolClass>(); updateProject(project.copy(classes = project.classes.sortedWith(if (ascending) comparator else comparator.reversed()))); statusMessage = if (ascending) "Đã sắp xếp lớp A → Z." else "Đã sắp xếp lớp Z → A." }

    /**
     * Teachers sort by timetable name, then by full name, ignoring case. The reversed order flips
     * both keys.
     */
    fun sortTeachers(ascending: Boolean = true) { val comparator = TeacherFullNameTieBreaker(TeacherTimetableNameComparator()); updateProject(project.copy(teachers = project.teachers.sortedWith(if (ascending) comparator else comparator.reversed()))); statusMessage = if (ascending) "Đã sắp xếp giáo viên A → Z." else "Đã sắp xếp giáo viên Z → A." }

    // Orders by lowercased code, then by lowercased name when codes tie. Reversing flips both
    // keys. A changed order clears placements, as in the other sorts.
    fun sortSubjects(ascending: Boolean = true) { val comparator = SubjectNameTieBreaker(SubjectCodeComparator()); updateProject(project.copy(subjects = project.subjects.sortedWith(if (ascending) comparator else comparator.reversed()))); statusMessage = if (ascending) "Đã sắp xếp môn A → Z." else "Đã sắp xếp môn Z → A." }

    // Chains the two room comparators and reverses the whole chain for Z → A. Reordering rooms is
    // structural in updateProject, so placements are cleared when the order changes.
    fun sortRooms(ascending: Boolean = true) { val comparator = SortRoomsNameComparator<Room>(SortRoomsCodeComparator<Room>()); updateProject(project.copy(rooms = project.rooms.sortedWith(if (ascending) comparator else comparator.reversed()))); statusMessage = if (ascending) "Đã sắp xếp phòng A → Z." else "Đã sắp xếp phòng Z → A." }

    // direction is a signed step, such as -1 for one place up and +1 for one place down. The four
    // move methods share reorderById and differ only in which list they copy back.
    fun moveClass(id: String, direction: Int) = reorderById(project.classes, id, direction) { project.copy(classes = it) }

    fun moveTeacher(id: String, direction: Int) = reorderById(project.teachers, id, direction) { project.copy(teachers = it) }

    fun moveSubject(id: String, direction: Int) = reorderById(project.subjects, id, direction) { project.copy(subjects = it) }

    fun moveRoom(id: String, direction: Int) = reorderById(project.rooms, id, direction) { project.copy(rooms = it) }

    // Moves the item with the given id by `direction` places, clamped to the list bounds.
    private fun <T : Any> reorderById(items: List<T>, id: String, direction: Int, copyProject: (List<T>) -> SchoolProject) {
        // A zero step or a list with fewer than two items cannot change the order, so the call
        // returns before any write or autosave.
        if (direction == 0 || items.size < 2) {
            return
        }
        // T is generic, so the id is read through a type check. An item of any other type never
        // matches, and the move then does nothing.
        val index = items.indexOfFirst { item ->
            when (item) {
                is SchoolClass -> item.id == id
                is Teacher -> item.id == id
                is Subject -> item.id == id
                is Room -> item.id == id
                else -> false
            }
        }
        if (index < 0) {
            return
        }
        // Steps past either end are clamped rather than wrapped. With five items at index 1,
        // direction -3 gives 0 and direction +10 gives 4. When the clamp lands on the same index,
        // nothing is written.
        val target = (index + direction).coerceIn(0, items.lastIndex)
        if (target == index) {
            return
        }
        // removeAt runs first, then add inserts at target in the shortened list. For [A,B,C,D],
        // moving B (index 1) by +2 gives target 3: [A,C,D] becomes [A,C,D,B].
        val nextItems = items.toMutableList().also { it.add(target, it.removeAt(index)) }
        // Because list order is compared, a move is structural in updateProject and clears
        // placements.
        updateProject(copyProject(nextItems))
    }

    // Replaces the assignment with the same id. An unknown id leaves the list equal but still
    // autosaves. A real change is structural, so placements are cleared.
    fun updateAssignment(assignment: TeachingAssignment) {
        updateProject(project.copy(assignments = project.assignments.map {
            if (it.id == assignment.id) assignment else it
        }))
        statusMessage = "Đã cập nhật phân công giảng dạy."
    }

    // The slots are (day, session, period) triples and fully replace this teacher's current slots;
    // an empty set removes them all. The teacher slot list is structural and this call does not
    // preserve placements, so a real change clears the timetable.
    fun replaceTeacherUnavailable(teacherId: String, slots: Set<Triple<Int, Session, Int>>) {
        rememberConstraintChange()
        updateProject(project.copy(
            teacherUnavailableSlots = project.teacherUnavailableSlots.filterNot { it.teacherId == teacherId } +
                slots.map { (day, session, period) -> TeacherUnavailableSlot(teacherId = teacherId, dayOfWeek = day, session = session, period = period) }
        ))
        statusMessage = "Đã lưu ràng buộc thời gian giáo viên. Cần xếp lại TKB để áp dụng."
    }

    // Works like replaceTeacherUnavailable but for one class. Other classes keep their slots, and
    // a real change clears placements.
    fun replaceClassUnavailable(classId: String, slots: Set<Triple<Int, Session, Int>>) {
        rememberConstraintChange()
        updateProject(project.copy(
            classUnavailableSlots = project.classUnavailableSlots.filterNot { it.classId == classId } +
                slots.map { (day, session, period) -> ClassUnavailableSlot(classId = classId, dayOfWeek = day, session = session, period = period) }
        ))
        statusMessage = "Đã lưu ràng buộc thời gian lớp. Cần xếp lại TKB để áp dụng."
    }

    // Works like replaceTeacherUnavailable but for one room. Room slots are among the structural
    // fields, so a real change clears placements.
    fun replaceRoomUnavailable(roomId: String, slots: Set<Triple<Int, Session, Int>>) {
        rememberConstraintChange()
        updateProject(project.copy(
            roomUnavailableSlots = project.roomUnavailableSlots.filterNot { it.roomId == roomId } +
                slots.map { (day, session, period) -> RoomUnavailableSlot(roomId = roomId, dayOfWeek = day, session = session, period = period) }
        ))
        statusMessage = "Đã lưu ràng buộc thời gian phòng. Cần xếp lại TKB để áp dụng."
    }

    // A null classId addresses the subject's entries that have no class. A non-null classId must
    // name an existing class. Only entries with exactly this subject and class pair are replaced.
    fun replaceSubjectUnavailable(subjectId: String, classId: String?, slots: Set<Triple<Int, Session, Int>>) {
        if (project.subjects.none { it.id == subjectId }) {
            statusMessage = "Không tìm thấy môn học để lưu thời gian cấm."
            return
        }
        if (classId != null && project.classes.none { it.id == classId }) {
            statusMessage = "Không tìm thấy lớp học để lưu thời gian cấm môn."
            return
        }
        // The undo snapshot is taken after both existence checks pass, so a rejected call leaves
        // the constraint undo stack unchanged.
        rememberConstraintChange()
        // Replace every blocked slot of this subject/class pair with the new selection.
        val retained = project.subjectUnavailableSlots.filterNot { it.subjectId == subjectId && it.classId == classId }
        val added = slots.map { (day, session, period) ->
            SubjectUnavailableSlot(subjectId = subjectId, classId = classId, dayOfWeek = day, session = session, period = period)
        }
        updateProject(project.copy(subjectUnavailableSlots = retained + added))
        statusMessage = "Đã lưu khung thời gian không xếp môn học. Cần xếp lại TKB để áp dụng."
    }


    fun updateTeacherLoadRule(rule: TeacherLoadRule) {
        if (project.teachers.none { it.id == rule.teacherId }) {
            statusMessage = "Không tìm thấy giáo viên để lưu ràng buộc tải dạy."
            return
        }

        // Clamp every limit to what the current schedule can actually offer.
        val teachingDays = project.schedule.teachingDays.size.coerceAtLeast(1)
        // Each limit stays null when unset, or is clamped to what the week can offer. With 5
        // teaching days and an afternoon session: days go to 1..5, sessions to 1..10, and morning
        // and afternoon sessions to 1..5 each. Per-session periods use the longer session, such as
        // 5 when morning has 5 and afternoon has 4.
        val normalized = rule.copy(
            maxTeachingDaysPerWeek = rule.maxTeachingDaysPerWeek?.coerceIn(1, teachingDays),
            maxSessionsPerWeek = rule.maxSessionsPerWeek?.coerceIn(
                1,
                teachingDays * if (project.schedule.hasAfternoonSession) 2 else 1
            ),
            maxPeriodsPerSession = rule.maxPeriodsPerSession?.coerceIn(
                1,
                maxOf(
                    project.schedule.morningPeriods,
                    if (project.schedule.hasAfternoonSession) project.schedule.afternoonPeriods else 0
                ).coerceAtLeast(1)
            ),
            maxMorningSessionsPerWeek = rule.maxMorningSessionsPerWeek?.coerceIn(1, teachingDays),
            maxAfternoonSessionsPerWeek = if (project.schedule.hasAfternoonSession) {
                // Without an afternoon session the afternoon limit is forced to null, so a stale
                // value cannot survive a move to a morning-only week.
                rule.maxAfternoonSessionsPerWeek?.coerceIn(1, teachingDays)
            } else {
                null
            }
        )

        rememberConstraintChange()
        val rules = project.teacherLoadRules.filterNot { it.teacherId == rule.teacherId }
        // A rule whose isEmpty is true (no limit left) is removed rather than stored, so the list
        // holds at most one meaningful rule per teacher.
        updateProject(project.copy(teacherLoadRules = if (normalized.isEmpty) rules else rules + normalized))
        statusMessage = "Đã lưu ràng buộc tải dạy của giáo viên. Cần xếp lại TKB để áp dụng."
    }

    // Clamps a subject–class rule to the current week and workload. The per-session cap is the
    // larger of the morning and afternoon period counts.
    private fun normalizeSubjectClassRule(rule: SubjectClassRule): SubjectClassRule {
        val maxPeriodsInSession = maxOf(
            project.schedule.morningPeriods,
            project.schedule.afternoonPeriods
        ).coerceAtLeast(1)
        // Sums the periods of every assignment for this subject and class, with a minimum of 1.
        // Two matching assignments of 2 and 1 periods give 3, so weekly morning and afternoon caps
        // are clamped to 1..3. With no assignment the cap range is 1..1.
        val weeklyAssigned = project.assignments
            .filter { it.subjectId == rule.subjectId && it.classId == rule.classId }
            .sumOf { it.periodsPerWeek }
            .coerceAtLeast(1)
        return rule.copy(
            maxPeriodsPerSession = rule.maxPeriodsPerSession?.coerceIn(1, maxPeriodsInSession),
            maxMorningPeriodsPerWeek = rule.maxMorningPeriodsPerWeek?.coerceIn(1, weeklyAssigned),
            maxAfternoonPeriodsPerWeek = if (project.schedule.hasAfternoonSession) {
                rule.maxAfternoonPeriodsPerWeek?.coerceIn(1, weeklyAssigned)
            } else {
                null
            }
        )
    }

    fun updateSubjectClassRule(rule: SubjectClassRule) {
        if (project.subjects.none { it.id == rule.subjectId } || project.classes.none { it.id == rule.classId }) {
            statusMessage = "Không tìm thấy môn hoặc lớp để lưu ràng buộc."
            return
        }

        // Normalized before the undo snapshot, but the snapshot is still taken before the write,
        // so undo restores the previous rule list.
        val normalized = normalizeSubjectClassRule(rule)
        rememberConstraintChange()
        val rules = project.subjectClassRules.filterNot {
            it.subjectId == rule.subjectId && it.classId == rule.classId
        }
        // An empty normalized rule deletes the pair's entry instead of storing an empty one.
        updateProject(project.copy(subjectClassRules = if (normalized.isEmpty()) rules else rules + normalized))
        statusMessage = "Đã lưu ràng buộc môn học theo lớp. Cần xếp lại TKB để áp dụng."
    }

    // Saves several subject–class rules as one undo step and shows the caller's message. Pairs
    // naming a missing subject or class are dropped. When none remain, the method returns before
    // taking any undo snapshot.
    fun updateSubjectClassRules(rules: List<SubjectClassRule>, message: String) {
        if (rules.isEmpty()) {
            statusMessage = "Không có thay đổi ràng buộc để lưu."
            return
        }
        val normalized = rules
            .filter { rule -> project.subjects.any { it.id == rule.subjectId } && project.classes.any { it.id == rule.classId } }
            .takeIf { it.isNotEmpty() }
            ?.map { normalizeSubjectClassRule(it) }
            ?: run {
                statusMessage = "Không tìm thấy môn hoặc lớp hợp lệ để lưu ràng buộc."
                return
            }
        // Every submitted pair first loses its old rule, then only the non-empty normalized rules
        // are re-added. A submitted rule that normalizes to empty therefore deletes that pair's
        // rule.
        val changedKeys = normalized.map { it.subjectId to it.classId }.toHashSet()
        rememberConstraintChange()
        val retained = project.subjectClassRules.filterNot { it.subjectId to it.classId in changedKeys }
        updateProject(project.copy(subjectClassRules = retained + normalized.filterNot { it.isEmpty() }))
        statusMessage = message
    }

    fun saveSubjectGroup(group: SubjectGroup, rule: SubjectGroupRule) {
        val currentProject = project
        // Subject ids are de-duplicated and limited to subjects that exist. A group of [a, a, b]
        // counts as 2 subjects, and a group naming only one real subject is refused.
        val normalizedSubjectIds = group.subjectIds.distinct().filter { id ->
            currentProject.subjects.any { it.id == id }
        }
        if (group.name.isBlank() || normalizedSubjectIds.size < 2) {
            statusMessage = "Nhóm môn cần tên và ít nhất 2 môn học."
            return
        }
        val normalizedGroup = group.copy(name = group.name.trim(), subjectIds = normalizedSubjectIds)
        // Longest session of the day; the afternoon only counts when the school has one.
        val maxSessionPeriods = max(
            currentProject.schedule.morningPeriods,
            if (currentProject.schedule.hasAfternoonSession) currentProject.schedule.afternoonPeriods else 0,
        ).coerceAtLeast(1)
        // The rule is bound to the group's id whatever id it came with.
        // maxDistinctSubjectsPerSession cannot exceed the group size: with 3 subjects, a request
        // of 5 becomes 3. Class ids are de-duplicated and limited to existing classes.
        val normalizedRule = rule.copy(
            groupId = normalizedGroup.id,
            maxPeriodsPerSession = rule.maxPeriodsPerSession?.coerceIn(1, maxSessionPeriods),
            maxDistinctSubjectsPerSession = rule.maxDistinctSubjectsPerSession?.coerceIn(1, normalizedSubjectIds.size),
            classIds = rule.classIds.distinct().filter { id ->
                currentProject.classes.any { it.id == id }
            },
        )
        rememberConstraintChange()
        // Upsert by id: the saved group moves to the end of the list. An empty rule removes the
        // group's rule entry entirely.
        val nextGroups = currentProject.subjectGroups.filterNot { it.id == normalizedGroup.id } + normalizedGroup
        val nextRules = currentProject.subjectGroupRules
            .filterNot { it.groupId == normalizedGroup.id }
            .plus(if (normalizedRule.isEmpty) emptyList() else listOf(normalizedRule))
        updateProject(currentProject.copy(subjectGroups = nextGroups, subjectGroupRules = nextRules))
        statusMessage = "Đã lưu nhóm môn ${normalizedGroup.name}. Cần xếp lại TKB để áp dụng."
    }

    fun removeSubjectGroup(groupId: String) {
        val currentProject = project
        // An unknown id returns silently and adds no undo entry.
        val group = currentProject.subjectGroups.firstOrNull { it.id == groupId } ?: return
        rememberConstraintChange()
        updateProject(
            currentProject.copy(
                subjectGroups = currentProject.subjectGroups.filterNot { it.id == groupId },
                subjectGroupRules = currentProject.subjectGroupRules.filterNot { it.groupId == groupId },
            )
        )
        statusMessage = "Đã xóa nhóm môn ${group.name}."
    }

    fun removeClass(item: SchoolClass) {
        // Removing a class cascades to its assignments, slots, rules and placements. Combined
        // groups that fall below two assignments are dropped, and group rules only lose this class
        // id. Subject blocks with a null classId are kept. updateProject's autosave message is the
        // final status.
        val currentProject = project
        val nextAssignments = currentProject.assignments.filterNot { it.classId == item.id }
        // Ids of the assignments that survive. Fixed and normal placements are filtered to this
        // set, so placements of the removed class's assignments disappear with them.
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

    fun clearClasses() {
        if (project.classes.isEmpty()) return
        // Back up before the update, while project still returns the classes about to be
        // removed.
        store.createAutomaticBackup(project, "before-clear-classes")
        // Khi xóa lớp, các luật môn học gắn với một lớp cụ thể (classId khác null) cũng bị bỏ.
        updateProject(
            project.copy(
                classes = emptyList(),
                assignments = emptyList(),
                placements = emptyList(),
                fixedPlacements = emptyList(),
                subjectUnavailableSlots = project.subjectUnavailableSlots.filter { it.classId == null },
                classUnavailableSlots = emptyList(),
                subjectConsecutiveRules = project.subjectConsecutiveRules.filter { it.classId == null },
                combinedLessonGroups = emptyList(),
                subjectGroupRules = project.subjectGroupRules.map {
                    // Group rules stay, but lose their classes, because every class is removed
                    // above.
                    it.copy(classIds = emptyList())
                },
            )
        )
        // Set after updateProject so it replaces the autosave message that updateProject writes.
        statusMessage = "Đã xóa toàn bộ lớp học và các phân công liên quan. Dữ liệu cũ đã được backup."
    }

    /** Cập nhật thông tin giáo viên, kiểm tra trùng mã, trùng tên TKB và trùng họ tên với giáo viên khác. */
    fun updateTeacher(item: Teacher, code: String, name: String, shortName: String): Boolean {
        // Runs of whitespace become one space after trimming, so "  A   B " becomes "A B". A blank
        // short name falls back to suggestedTeacherShortName of the cleaned name, and a blank code
        // falls back to the short name.
        val cleanName = name.trim().replace("\\s+".toRegex(), " ")
        val cleanShort = shortName.trim().ifBlank { suggestedTeacherShortName(cleanName) }
        val cleanCode = code.trim().ifBlank { cleanShort }
        if (cleanName.isBlank() || cleanShort.isBlank()) {
            statusMessage = "Cần nhập Họ và tên và Tên giáo viên. Mã GV có thể để trống."
            return false
        }
        if (cleanCode.isBlank()) {
            statusMessage = "Không xác định được mã giáo viên."
            return false
        }
        if (project.teachers.any { it.id != item.id && teacherExactKey(it.code) == teacherExactKey(cleanCode) }) {
            statusMessage = "Mã giáo viên '$cleanCode' đã được dùng cho giáo viên khác."
            return false
        }
        // The new short name is checked against each other teacher's timetableName, the name
        // shown on the timetable.
        if (project.teachers.any { it.id != item.id && teacherExactKey(it.timetableName) == teacherExactKey(cleanShort) }) {
            statusMessage = "Tên '$cleanShort' đã được dùng cho giáo viên khác. Hãy đặt Tên TKB khác."
            return false
        }
        if (project.teachers.any { it.id != item.id && teacherExactKey(it.fullName) == teacherExactKey(cleanName) }) {
            statusMessage = "Họ và tên '$cleanName' đã được dùng cho giáo viên khác. Hãy thêm số hoặc ký hiệu để phân biệt."
            return false
        }
        val updatedTeacher = item.copy(
            code = cleanCode,
            fullName = cleanName,
            shortName = cleanShort,
        )
        // Replaced in place by id with preservePlacements, so renaming a teacher keeps the
        // timetable and assignments still reference the same teacher id.
        updateProject(
            project.copy(
                teachers = project.teachers.map { if (it.id == item.id) updatedTeacher else it },
            ),
            preservePlacements = true,
        )
        statusMessage = "Đã cập nhật giáo viên $cleanName ($cleanShort)."
        return true
    }

    /** Thêm giáo viên mới, kiểm tra trùng mã, trùng tên TKB và trùng họ tên. */
    fun addTeacher(code: String, name: String, shortName: String): Boolean {
        // Uses the same cleaning and fallbacks as updateTeacher. The three duplicate checks have
        // no self-exclusion because the new teacher has no record yet.
        val cleanName = name.trim().replace("\\s+".toRegex(), " ")
        val cleanShort = shortName.trim().ifBlank { suggestedTeacherShortName(cleanName) }
        val cleanCode = code.trim().ifBlank { cleanShort }
        if (cleanName.isBlank() || cleanShort.isBlank()) {
            statusMessage = "Cần nhập Họ và tên và Tên giáo viên. Mã GV có thể để trống."
            return false
        }
        if (cleanCode.isBlank()) {
            statusMessage = "Không xác định được mã giáo viên."
            return false
        }
        // Mã giáo viên được so theo khóa teacherExactKey.
        if (project.teachers.any { teacherExactKey(it.code) == teacherExactKey(cleanCode) }) {
            statusMessage = "Mã giáo viên '$cleanCode' đã được dùng cho giáo viên khác."
            return false
        }
        // Tên hiển thị trên TKB cũng không được trùng.
        if (project.teachers.any { teacherExactKey(it.timetableName) == teacherExactKey(cleanShort) }) {
            statusMessage = "Tên '$cleanShort' đã được dùng cho giáo viên khác. Hãy đặt Tên TKB khác."
            return false
        }
        // Họ và tên giúp người dùng phân biệt GV có tên viết tắt giống nhau.
        if (project.teachers.any { teacherExactKey(it.fullName) == teacherExactKey(cleanName) }) {
            statusMessage = "Họ và tên '$cleanName' đã được dùng cho giáo viên khác. Hãy thêm số hoặc ký hiệu để phân biệt."
            return false
        }
        // The new Teacher is built with only code, full name and short name; the rest, including
        // its id, comes from the constructor defaults.
        updateProject(
            project.copy(
                teachers = project.teachers + Teacher(
                    code = cleanCode,
                    fullName = cleanName,
                    shortName = cleanShort,
                ),
            )
        )
        statusMessage = "Đã thêm giáo viên $cleanName ($cleanShort)."
        return true
    }

    // Removes every assignment that lists this teacher, including assignments shared with other
    // teachers, together with their placements, fixed placements and pruned combined groups. The
    // teacher's unavailable slots and load rule go too. Only the autosave message is shown
    // afterward.
    fun removeTeacher(item: Teacher) {
        // Xóa giáo viên phải dọn cả phân công, tiết đã xếp, tiết cố định và cấu hình bận/tải của giáo viên đó.
        val remainingAssignments = project.assignments.filterNot { it.teacherIds.contains(item.id) }
        val remainingAssignmentIds = remainingAssignments.mapTo(HashSet()) { it.id }
        updateProject(project.copy(
            teachers = project.teachers - item,
            assignments = remainingAssignments,
            combinedLessonGroups = pruneCombinedGroups(project.combinedLessonGroups, remainingAssignmentIds),
            placements = project.placements.filter { it.assignmentId in remainingAssignmentIds },
            fixedPlacements = project.fixedPlacements.filter { it.assignmentId in remainingAssignmentIds },
            teacherUnavailableSlots = project.teacherUnavailableSlots.filterNot { it.teacherId == item.id },
            teacherLoadRules = project.teacherLoadRules.filterNot { it.teacherId == item.id },
        ))
    }

    // ─── Quản lý Giáo viên ────────────────────────────────────────────────


    fun clearTeachers() {
        if (project.teachers.isEmpty()) return
        // Backed up first; a failing backup throws before any change.
        store.createAutomaticBackup(project, "before-clear-teachers")
        // Assignments, placements, fixed placements and combined groups all depend on teachers, so
        // they are emptied together. Load rules are left in the list.
        updateProject(
            project.copy(
                teachers = emptyList(),
                teacherUnavailableSlots = emptyList(),
                assignments = emptyList(),
                placements = emptyList(),
                // Xóa cả các fixed placement và bài ghép liên quan đến GV bị xóa
                fixedPlacements = emptyList(),
                combinedLessonGroups = emptyList(),
            ),
        )
        statusMessage = "Đã xóa toàn bộ giáo viên, thời gian nghỉ và phân công liên quan. Dữ liệu cũ đã được backup."
    }


    // A blank name falls back to the code. The code and name must each be unique among the other
    // subjects by teacherExactKey. The replacement happens in place by id with placements
    // preserved.
    fun updateSubject(item: Subject, code: String, name: String): Boolean {
        val cleanCode = code.trim()
        val cleanName = name.trim().ifBlank { cleanCode }
        if (cleanCode.isBlank()) { statusMessage = "Cần nhập mã môn học."; return false }
        if (project.subjects.any { it.id != item.id && teacherExactKey(it.code) == teacherExactKey(cleanCode) }) {
            statusMessage = "Mã môn $cleanCode đã tồn tại."; return false
        }
        if (project.subjects.any { it.id != item.id && teacherExactKey(it.name) == teacherExactKey(cleanName) }) {
            statusMessage = "Tên môn '$cleanName' đã tồn tại."; return false
        }
        val updated = item.copy(code = cleanCode, name = cleanName)
        val subjects = project.subjects.map { if (it.id == item.id) updated else it }
        updateProject(project.copy(subjects = subjects), preservePlacements = true)
        statusMessage = "Đã cập nhật môn $cleanName."
        return true
    }


    // Same cleaning and uniqueness rules as updateSubject, without self-exclusion. The new subject
    // is appended, and appending is structural, so any existing placements are cleared.
    fun addSubject(code: String, name: String): Boolean {
        val cleanCode = code.trim()
        val cleanName = name.trim().ifBlank { cleanCode }
        if (cleanCode.isBlank()) { statusMessage = "Cần nhập mã môn học."; return false }
        
        // Kiểm tra trùng mã và tên môn
        if (project.subjects.any { teacherExactKey(it.code) == teacherExactKey(cleanCode) }) {
            statusMessage = "Mã môn $cleanCode đã tồn tại."
            return false
        }
        if (project.subjects.any { teacherExactKey(it.name) == teacherExactKey(cleanName) }) {
            statusMessage = "Tên môn '$cleanName' đã tồn tại."
            return false
        }
        
        updateProject(project.copy(subjects = project.subjects + Subject(code = cleanCode, name = cleanName)))
        statusMessage = "Đã thêm môn $cleanName."
        return true
    }

    fun removeSubject(item: Subject) {
        val assignments = project.assignments.filterNot { it.subjectId == item.id }
        val assignmentIds = assignments.mapTo(HashSet()) { it.id }
        // Each subject group loses this subject, and a group left with fewer than two subjects is
        // dropped. For example, [a, b] loses b and disappears, while [a, b, c] becomes [a, c].
        val groups = project.subjectGroups.mapNotNull { group ->
            val subjects = group.subjectIds.filterNot { it == item.id }
            if (subjects.size < 2) null else group.copy(subjectIds = subjects)
        }
        // Only rules whose group survived are kept, so no group rule is left pointing at a dropped
        // group.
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


    fun clearSubjects() {
        if (project.subjects.isEmpty()) return
        // Backed up before clearing, while project still holds the subjects.
        store.createAutomaticBackup(project, "before-clear-subjects")
        // Every list keyed by subject is emptied, together with assignments, combined groups and
        // both kinds of placement, because each of those references a subject.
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
                fixedPlacements = emptyList()
            )
        )
        statusMessage = "Đã xóa toàn bộ môn học và các phân công liên quan. Dữ liệu cũ đã được backup."
    }

    // A blank name falls back to the code, and both must be unique among other rooms by
    // teacherExactKey. A null campusId keeps the current campus. Placements are preserved.
    fun updateRoom(item: Room, code: String, name: String, campusId: String? = null): Boolean {
        val cleanCode = code.trim()
        val cleanName = name.trim().ifBlank { cleanCode }
        if (cleanCode.isBlank()) {
            statusMessage = "Cần nhập mã phòng."
            return false
        }
        if (project.rooms.any { it.id != item.id && teacherExactKey(it.code) == teacherExactKey(cleanCode) }) {
            statusMessage = "Mã phòng $cleanCode đã tồn tại."
            return false
        }
        // Room names must be unique as well, compared by their exact key.
        if (project.rooms.any { it.id != item.id && teacherExactKey(it.name) == teacherExactKey(cleanName) }) {
            statusMessage = "Tên phòng '$cleanName' đã tồn tại."
            return false
        }
        val updated = item.copy(code = cleanCode, name = cleanName, campusId = campusId ?: item.campusId)
        updateProject(project.copy(rooms = project.rooms.map { if (it.id == item.id) updated else it }), preservePlacements = true)
        statusMessage = "Đã cập nhật phòng $cleanName."
        return true
    }

    fun addRoom(code: String, name: String): Boolean {
        val cleanCode = code.trim()
        val cleanName = name.trim().ifBlank { cleanCode }
        if (cleanCode.isBlank()) {
            statusMessage = "Cần nhập mã phòng."
            return false
        }
        if (project.rooms.any { teacherExactKey(it.code) == teacherExactKey(cleanCode) }) {
            statusMessage = "Mã phòng $cleanCode đã tồn tại."
            return false
        }
        if (project.rooms.any { teacherExactKey(it.name) == teacherExactKey(cleanName) }) {
            statusMessage = "Tên phòng '$cleanName' đã tồn tại."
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
        statusMessage = "Đã thêm phòng $cleanName."
        return true
    }

    // Assignments that used the room keep their other data and lose only the room, and its
    // unavailable slots are dropped. The rooms list is structural, so placements are cleared.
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

    // Appended as given with no validation or duplicate check here. A new assignment is
    // structural, so placements are cleared.
    fun addAssignment(assignment: TeachingAssignment) {
        updateProject(project.copy(assignments = project.assignments + assignment))
    }

    fun removeAssignment(assignment: TeachingAssignment) {
        // Removed by equality, not by id, so the caller must pass the exact current value.
        // Combined groups are pruned against the remaining ids; fixed placements are filtered
        // later by updateProject.
        val nextAssignments = project.assignments - assignment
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
        // Backed up first. Fixed placements need no explicit clearing, because updateProject keeps
        // only fixed placements whose assignment id still exists.
        store.createAutomaticBackup(project, "before-clear-assignments")
        updateProject(project.copy(assignments = emptyList(), combinedLessonGroups = emptyList()))
        statusMessage = "Đã xóa toàn bộ phân công giảng dạy. Dữ liệu cũ đã được backup."
    }

    // Captures the lists that constraint undo restores. Combined groups and shift-split settings
    // are included, so undo also covers those edits.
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

    // Must be called before the edit is written: it records the state the undo should return to.
    // The stack is trimmed from the oldest end to 40 entries, and the redo stack is cleared
    // because a new edit starts a new branch.
    private fun rememberConstraintChange() {
        constraintUndo.addLast(constraintSnapshot())
        while (constraintUndo.size > 40) constraintUndo.removeFirst()
        constraintRedo.clear()
    }

    // Writes back only the constraint fields. If they differ from the current ones, updateProject
    // treats that as structural and clears placements.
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
        statusMessage = message
    }

    fun undoConstraintChange() {
        if (constraintUndo.isEmpty()) return
        // The current constraints are pushed onto redo before the older snapshot is applied, so
        // redo can return to them.
        constraintRedo.addLast(constraintSnapshot())
        applyConstraintSnapshot(constraintUndo.removeLast(), "Đã hoàn tác thay đổi yêu cầu xếp TKB.")
    }

    fun redoConstraintChange() {
        if (constraintRedo.isEmpty()) return
        constraintUndo.addLast(constraintSnapshot())
        applyConstraintSnapshot(constraintRedo.removeLast(), "Đã làm lại thay đổi yêu cầu xếp TKB.")
    }

    // Clears every constraint list in one undo step. fixedPlacements is not touched, so locked
    // periods survive.
    fun clearAllConstraints() {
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
        statusMessage = "Đã xóa toàn bộ yêu cầu xếp TKB. Các tiết khóa ở Bước 4 vẫn được giữ nguyên."
    }

    // Matches by teacher, day, session and period rather than by slot id, so toggling the same
    // cell twice adds and then removes it. Unlike replaceTeacherUnavailable, placements are
    // preserved, so the existing timetable stays in place after a single-cell toggle.
    fun toggleUnavailable(slot: TeacherUnavailableSlot) {
        rememberConstraintChange()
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

    // Same cell-based toggle for a class, preserving placements.
    fun toggleClassUnavailable(slot: ClassUnavailableSlot) {
        rememberConstraintChange()
        val existing = project.classUnavailableSlots.firstOrNull {
            it.classId == slot.classId && it.dayOfWeek == slot.dayOfWeek && it.session == slot.session && it.period == slot.period
        }
        val updated = when {
            existing == null -> project.classUnavailableSlots + slot
            else -> project.classUnavailableSlots - existing
        }
        updateProject(project.copy(classUnavailableSlots = updated), preservePlacements = true)
    }

    // Same cell-based toggle for a room, preserving placements.
    fun toggleRoomUnavailable(slot: RoomUnavailableSlot) {
        rememberConstraintChange()
        val existing = project.roomUnavailableSlots.firstOrNull {
            it.roomId == slot.roomId && it.dayOfWeek == slot.dayOfWeek && it.session == slot.session && it.period == slot.period
        }
        val updated = when {
            existing == null -> project.roomUnavailableSlots + slot
            else -> project.roomUnavailableSlots - existing
        }
        updateProject(project.copy(roomUnavailableSlots = updated), preservePlacements = true)
    }

    fun copyClassUnavailable(sourceClassId: String, targetClassIds: Set<String>) {
        rememberConstraintChange()
        // Targets are limited to existing classes, and the source is removed from them. A set
        // holding only the source or unknown ids leaves nothing to copy.
        val validTargets = targetClassIds.intersect(project.classes.map { it.id }.toSet()) - sourceClassId
        if (validTargets.isEmpty()) {
            statusMessage = "Chưa chọn lớp đích để sao chép yêu cầu."
            return
        }
        val sourceSlots = project.classUnavailableSlots.filter { it.classId == sourceClassId }
        // Each target loses all of its own slots and receives copies of the source slots with
        // fresh ids. A source with no slots therefore clears the targets.
        val retained = project.classUnavailableSlots.filterNot { it.classId in validTargets }
        val copied = validTargets.flatMap { targetId ->
            sourceSlots.map { it.copy(id = newId(), classId = targetId) }
        }
        updateProject(project.copy(classUnavailableSlots = retained + copied))
        statusMessage = "Đã sao chép ${sourceSlots.size} ô nghỉ sang ${validTargets.size} lớp. Cần xếp lại TKB để áp dụng."
    }

    fun updateSubjectSessionRule(rule: SubjectSessionRule) {
        if (project.subjects.none { it.id == rule.subjectId }) {
            statusMessage = "Không tìm thấy môn học để lưu quy tắc buổi học."
            return
        }
        rememberConstraintChange()
        // Negative period counts become 0. The result replaces the subject's previous rule, so
        // each subject keeps one session rule.
        val normalized = rule.copy(
            morningPeriods = rule.morningPeriods.coerceAtLeast(0),
            afternoonPeriods = rule.afternoonPeriods.coerceAtLeast(0)
        )
        val updated = project.subjectSessionRules
            .filterNot { it.subjectId == rule.subjectId } + normalized
        updateProject(project.copy(subjectSessionRules = updated))
        statusMessage = "Đã lưu yêu cầu buổi học của môn. Cần xếp lại TKB để áp dụng."
    }

    fun updateSubjectConsecutiveRule(
        subjectId: String,
        doublePeriodsPerWeek: Int,
        classId: String? = null,
        blockLength: Int = 2
    ) {
        if (project.subjects.none { it.id == subjectId }) {
            statusMessage = "Không tìm thấy môn học để lưu yêu cầu tiết liền."
            return
        }
        if (classId != null && project.classes.none { it.id == classId }) {
            statusMessage = "Không tìm thấy lớp học để lưu yêu cầu tiết liền."
            return
        }
        // Block length is forced into 2..3; a request for 4 is stored as 3.
        val normalizedLength = blockLength.coerceIn(2, 3)
        // Số block không vượt quá số block mà mọi assignment phù hợp có thể tạo ra.
        val maxBlocks = project.assignments
            .filter { it.subjectId == subjectId && (classId == null || it.classId == classId) }
            .minOfOrNull { assignment -> assignment.periodsPerWeek / normalizedLength } ?: 0
        val normalizedCount = doublePeriodsPerWeek.coerceIn(0, maxBlocks)
        rememberConstraintChange()
        val retained = project.subjectConsecutiveRules.filterNot { it.subjectId == subjectId && it.classId == classId }
        // A count of 0 removes the rule for this pair instead of storing a zero rule.
        val updated = if (normalizedCount == 0) retained
        else retained + SubjectConsecutiveRule(subjectId, classId, normalizedCount, normalizedLength)
        updateProject(project.copy(subjectConsecutiveRules = updated))
        statusMessage = 
            if (normalizedCount == 0) "Đã bỏ yêu cầu tiết liền của môn."
            else "Đã đặt $normalizedCount block × $normalizedLength tiết liền/tuần. Cần xếp lại TKB để áp dụng."
        
    }

    fun setAllSubjectsMorningOnly() {
        rememberConstraintChange()
        // Rebuilds the list from scratch with one default-valued SubjectSessionRule per subject,
        // discarding any customized rule.
        val rules = project.subjects.map { SubjectSessionRule(subjectId = it.id) }
        updateProject(project.copy(subjectSessionRules = rules))
        statusMessage = "Đã đặt tất cả môn chỉ học buổi sáng. Có thể chỉnh riêng HĐTN thành 1 sáng + 2 chiều. Cần xếp lại TKB để áp dụng."
    }

    fun addCombinedLessonGroup(subjectId: String, teacherId: String, classIds: Set<String>) {
        // Picks the assignments of this subject taught by this teacher in the chosen classes. The
        // three checks then require at least two classes, one row per class, and equal periods per
        // week.
        val selected = this.project.assignments
            .filter { assignment -> assignment.subjectId == subjectId && teacherId in assignment.teacherIds && assignment.classId in classIds }
        if (selected.map { assignment -> assignment.classId }.distinct().size < 2) {
            statusMessage = "Môn ghép cần ít nhất hai lớp có cùng môn và giáo viên trong PCGD."
            return
        }
        if (selected.size != selected.map { assignment -> assignment.classId }.distinct().size) {
            statusMessage = "Mỗi lớp trong nhóm ghép chỉ được có một dòng PCGD tương ứng."
            return
        }
        if (selected.map { assignment -> assignment.periodsPerWeek }.distinct().size != 1) {
            statusMessage = "Các lớp trong nhóm ghép phải có cùng số tiết/tuần."
            return
        }
        // An assignment may belong to only one combined group, so any overlap with an existing
        // group refuses the new group.
        val alreadyUsedIds = this.project.combinedLessonGroups.flatMapTo(HashSet<String>()) { group -> group.assignmentIds }
        if (selected.any { assignment -> assignment.id in alreadyUsedIds }) {
            statusMessage = "Có phân công đã thuộc một nhóm môn ghép khác. Hãy xóa nhóm cũ trước."
            return
        }
        val subject = this.project.subjects.firstOrNull { candidate -> candidate.id == subjectId }
        // Class codes follow the order of project.classes, not the selection order. A missing
        // subject falls back to a generic label in the group name.
        val classCodes = this.project.classes.filter { candidate -> candidate.id in selected.map { assignment -> assignment.classId }.toSet() }.map { candidate -> candidate.code }
        val group = CombinedLessonGroup(
            name = "${subject?.code ?: "Môn ghép"} – ${classCodes.joinToString(", ")}",
            assignmentIds = selected.map { assignment -> assignment.id }
        )
        this.rememberConstraintChange()
        this.updateProject(this.project.copy(combinedLessonGroups = this.project.combinedLessonGroups + group))
        statusMessage = "Đã tạo nhóm môn ghép ${group.name}. Cần xếp lại TKB để áp dụng."
    }

    fun removeCombinedLessonGroup(group: CombinedLessonGroup) {
        this.rememberConstraintChange()
        this.updateProject(this.project.copy(combinedLessonGroups = this.project.combinedLessonGroups - group))
        statusMessage = "Đã bỏ nhóm môn ghép ${group.name}."
    }

    fun updateShiftSplitConfiguration(enabled: Boolean, groups: List<ShiftSplitGroup>) {
        this.rememberConstraintChange()
        // Saves the shift-split flag and groups as one undo step after dropping invalid
        // references. Counts in the message refer to the groups kept after cleaning.
        val validCampusIds = this.project.campuses.mapTo(HashSet()) { campus -> campus.id }
        val validClassIds = this.project.classes.mapTo(HashSet()) { gradeClass -> gradeClass.id }
        val validSubjectIds = this.project.subjects.mapTo(HashSet()) { subject -> subject.id }
        // A class may belong to only one group; earlier groups claim it first.
        val usedClassIds = linkedSetOf<String>()
        // A group is kept only with a known campus, at least one unclaimed class and one known
        // subject. With G1 = [a, b] and G2 = [b, c], G2 keeps only [c]; if G2 were [b], it would
        // be dropped.
        val normalized = groups.mapNotNull { group ->
            val classIds = group.classIds
                .filter { classId -> classId in validClassIds && classId !in usedClassIds }
                .distinct()
            val subjectIds = group.shiftedSubjectIds.filter { subjectId -> subjectId in validSubjectIds }.distinct()
            if (group.campusId !in validCampusIds || classIds.isEmpty() || subjectIds.isEmpty()) return@mapNotNull null
            usedClassIds += classIds
            group.copy(classIds = classIds, shiftedSubjectIds = subjectIds)
        }
        this.updateProject(this.project.copy(shiftSplitEnabled = enabled, shiftSplitGroups = normalized))
        statusMessage = 
            if (enabled) "Đã lưu cấu hình chia ca cho ${normalized.size} nhóm lớp. Cần xếp lại TKB để áp dụng."
            else "Đã tắt chia ca. Cần xếp lại TKB để quay về quy tắc thông thường."
        
    }

    fun removeShiftSplitGroup(groupId: String) {
        this.rememberConstraintChange()
        // Removes by id; an unknown id writes the same list back with no change.
        this.updateProject(this.project.copy(shiftSplitGroups = this.project.shiftSplitGroups.filterNot { it.id == groupId }))
        statusMessage = "Đã xóa nhóm chia ca. Cần xếp lại TKB để áp dụng."
    }

    // Each key names one applied constraint with a type prefix. Keys are applied one after another
    // to a working copy, then written in one update and one undo step. Unknown prefixes and
    // malformed keys are skipped, but the message still counts every key passed in.
    fun deleteAppliedConstraints(keys: Set<String>) {
        if (keys.isEmpty()) {
            statusMessage = "Chưa chọn ràng buộc cần xóa."
            return
        }
        rememberConstraintChange()
        var nextProject = project
        keys.forEach { key ->
            // Keys are colon-separated: a constraint type code followed by its ids.
            val parts = key.split(":")
            when (parts.firstOrNull()) {
                "SC" -> {
                    // Format "SC:subjectId:classId:FIELD". A missing part or a missing rule skips
                    // the key.
                    val subjectId = parts.getOrNull(1) ?: return@forEach
                    val classId = parts.getOrNull(2) ?: return@forEach
                    val field = parts.getOrNull(3) ?: return@forEach
                    val rule = nextProject.subjectClassRules.firstOrNull { it.subjectId == subjectId && it.classId == classId } ?: return@forEach
                    val updated = when (field) {
                        "SESSION" -> rule.copy(sessionMode = null)
                        "MAX" -> rule.copy(maxPeriodsPerSession = null)
                        "MORNING_PERIODS" -> rule.copy(maxMorningPeriodsPerWeek = null)
                        "AFTERNOON_PERIODS" -> rule.copy(maxAfternoonPeriodsPerWeek = null)
                        "ONE" -> rule.copy(oneSessionPerDay = false)
                        "ALT" -> rule.copy(alternateDays = false)
                        else -> rule
                    }
                    // The old rule is dropped and the updated one re-added at the end of the list,
                    // unless clearing this field left it empty. For example, "SC:s1:c1:MAX" on a
                    // rule with only maxPeriodsPerSession set removes that rule entirely.
                    nextProject = nextProject.copy(
                        subjectClassRules = nextProject.subjectClassRules.filterNot { it.subjectId == subjectId && it.classId == classId }
                            .let { if (updated.isEmpty()) it else it + updated }
                    )
                }
                "CB" -> {
                    // Format "CB:subjectId:classId", where "ALL" stands for the rule with a null
                    // classId.
                    val subjectId = parts.getOrNull(1)
                    val classId = parts.getOrNull(2)?.takeIf { it != "ALL" }
                    nextProject = nextProject.copy(
                        subjectConsecutiveRules = nextProject.subjectConsecutiveRules.filterNot { it.subjectId == subjectId && it.classId == classId }
                    )
                }
                "TL" -> {
                    // Format "TL:teacherId:FIELD". Clearing one limit keeps the others, and a rule
                    // left with no limit is removed.
                    val teacherId = parts.getOrNull(1) ?: return@forEach
                    val field = parts.getOrNull(2) ?: return@forEach
                    val rule = nextProject.teacherLoadRules.firstOrNull { it.teacherId == teacherId } ?: return@forEach
                    val updated = when (field) {
                        "SESSIONS" -> rule.copy(maxSessionsPerWeek = null)
                        "AFTERNOON" -> rule.copy(maxAfternoonSessionsPerWeek = null)
                        "MORNING" -> rule.copy(maxMorningSessionsPerWeek = null)
                        "DAYS" -> rule.copy(maxTeachingDaysPerWeek = null)
                        "PERIODS" -> rule.copy(maxPeriodsPerSession = null)
                        "ONE" -> rule.copy(oneSessionPerDay = false)
                        "COMPACT" -> rule.copy(compact = false)
                        else -> rule
                    }
                    nextProject = nextProject.copy(
                        teacherLoadRules = nextProject.teacherLoadRules.filterNot { it.teacherId == teacherId }
                            .let { if (updated.isEmpty) it else it + updated }
                    )
                }
                "TU" -> {
                    // Format "TU:teacherId" removes all of that teacher's unavailable slots, not a
                    // single cell. "CU" and "RU" do the same for a class and a room.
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
                    // "SU:subjectId:classId" with "ALL" for null, matching the classId convention
                    // of replaceSubjectUnavailable.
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
                    // "CG", "SG" and "SH" remove a combined group, a subject group (with its
                    // rules) and a shift-split group by id.
                    val id = parts.getOrNull(1)
                    nextProject = nextProject.copy(combinedLessonGroups = nextProject.combinedLessonGroups.filterNot { it.id == id })
                }
                "SG" -> {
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
        statusMessage = "Đã xóa ${keys.size} ràng buộc đã chọn. Cần xếp lại TKB để áp dụng."
    }

    // Runs all-or-nothing: the backup is taken before reading the file, rows are merged into a
    // working copy, and the catalog changes only if no ERROR issue exists. Any thrown error,
    // including from the backup, becomes one ERROR issue and a failure message.
    fun importTeachers(path: Path) {
        runCatching {
            store.createAutomaticBackup(project, "before-import-teachers")
            val result = excelImporter.importTeachers(path)
            val issues = result.issues.toMutableList()
            val merged = project.teachers.toMutableList()
            var added = 0
            var updated = 0
            // A teacher with a known id replaces that record; any clash of code or names with another record is an error.
            result.teachers.forEach { teacher ->
                val existing = merged.indexOfFirst { it.id == teacher.id }
                // Id of the teacher this row replaces, or null for a new teacher. The conflict
                // checks skip that record so a row can keep its own code and names.
                val targetId = merged.getOrNull(existing)?.id
                val codeConflict = merged.firstOrNull {
                    it.id != targetId && teacherExactKey(it.code) == teacherExactKey(teacher.code)
                }
                val shortNameConflict = merged.firstOrNull {
                    it.id != targetId &&
                        teacherExactKey(it.timetableName) == teacherExactKey(teacher.timetableName)
                }
                val fullNameConflict = merged.firstOrNull {
                    it.id != targetId && teacherExactKey(it.fullName) == teacherExactKey(teacher.fullName)
                }
                if (codeConflict != null || shortNameConflict != null || fullNameConflict != null) {
                    val reasons = listOfNotNull(
                        codeConflict?.let { "mã '${teacher.code}' đã thuộc ${it.fullName}" },
                        shortNameConflict?.let {
                            "Tên '${teacher.timetableName}' đã thuộc ${it.fullName}"
                        },
                        fullNameConflict?.let { "họ và tên '${teacher.fullName}' đã thuộc giáo viên khác" },
                    )
                    issues += ImportIssue(
                        null,
                        "Không nhập ${teacher.fullName}: ${reasons.joinToString("; ")}.",
                        IssueSeverity.ERROR,
                    )
                    return@forEach
                }
                if (existing >= 0) {
                    // The imported values replace the existing record; the stored id is kept
                    // explicitly.
                    merged[existing] = teacher.copy(id = merged[existing].id)
                    updated++
                } else {
                    merged += teacher
                    added++
                }
            }
            // A single conflicting row blocks the whole file, including rows that merged cleanly,
            // so the user fixes the file and imports again.
            if (issues.any { it.severity == IssueSeverity.ERROR }) {
                statusMessage = "File giáo viên có lỗi nên chưa thay đổi danh mục hiện tại. Hãy sửa các dòng báo đỏ rồi nhập lại."
            } else if (result.teachers.isNotEmpty()) {
                // The merged list is sorted by naturalCodeComparator on code, so the import also
                // changes the catalog order.
                updateProject(project.copy(teachers = merged.sortedWith(
                    naturalCodeComparator { it.code }
                )))
                statusMessage = "Đã nhập giáo viên: thêm $added, cập nhật $updated."
            } else {
                statusMessage = "Không nhập được giáo viên nào."
            }
            importIssues = issues
        }.getOrElse {
            importIssues = listOf(
                ImportIssue(null, it.message ?: "Không đọc được file Excel.", IssueSeverity.ERROR),
            )
            statusMessage = "Import giáo viên thất bại."
        }
    }

    fun importClasses(path: Path) {
        classImportAttempt += 1
        runCatching {
            lastClassImportPath = path
            store.createAutomaticBackup(project, "before-import-classes")
            // Like importTeachers, but the importer also receives the current project. Classes
            // conflict on code or displayName, and warnings are counted in the success message.
            val result = excelImporter.importClasses(path, project)
            val issues = result.issues.toMutableList()
            val merged = project.classes.toMutableList()
            var added = 0
            var updated = 0
            // A class with a known id replaces that record; a clash of code or name with another record is an error.
            result.classes.forEach { schoolClass ->
                val existing = merged.indexOfFirst { it.id == schoolClass.id }
                // Null when the row is a new class; otherwise the record being replaced, excluded
                // from its own conflict checks.
                val targetId = merged.getOrNull(existing)?.id
                val codeConflict = merged.firstOrNull {
                    it.id != targetId && teacherExactKey(it.code) == teacherExactKey(schoolClass.code)
                }
                val nameConflict = merged.firstOrNull {
                    it.id != targetId &&
                        teacherExactKey(it.displayName) == teacherExactKey(schoolClass.displayName)
                }
                if (codeConflict != null || nameConflict != null) {
                    issues += ImportIssue(
                        null,
                        "Không nhập lớp ${schoolClass.code}: trùng mã hoặc tên lớp đã có.",
                        IssueSeverity.ERROR,
                    )
                    return@forEach
                }
                if (existing >= 0) {
                    merged[existing] = schoolClass.copy(id = merged[existing].id)
                    updated++
                } else {
                    merged += schoolClass
                    added++
                }
            }
            val hasErrors = issues.any { it.severity == IssueSeverity.ERROR }
            // Nothing is written when an ERROR exists or the file had no class rows; issues are
            // still published for review.
            if (!hasErrors && result.classes.isNotEmpty()) {
                updateProject(project.copy(classes = merged.sortedWith(
                    naturalCodeComparator { it.code }
                )))
            }
            importIssues = issues
            val warningCount = issues.count { it.severity == IssueSeverity.WARNING }
            statusMessage = when {
                hasErrors -> "File lớp học có lỗi nên chưa thay đổi danh mục hiện tại. Hãy sửa các dòng báo đỏ rồi nhập lại."
                result.classes.isNotEmpty() -> buildString {
                    append("Đã nhập lớp: thêm $added, cập nhật $updated.")
                    if (warningCount > 0) append(" Còn $warningCount cảnh báo cần xem.")
                }
                else -> "Không nhập được lớp học nào."
            }
        }.getOrElse {
            importIssues = listOf(
                ImportIssue(null, it.message ?: "Không đọc được file Excel.", IssueSeverity.ERROR),
            )
            statusMessage = "Import lớp học thất bại."
        }
    }

    // Same all-or-nothing merge as the other catalog imports: backup first, conflicts on code or
    // name by teacherExactKey, and natural-code sort on success.
    fun importSubjects(path: Path) {
        runCatching {
            store.createAutomaticBackup(project, "before-import-subjects")
            val result = excelImporter.importSubjects(path)
            val allIssues = result.issues.toMutableList()
            val nextSubjects = project.subjects.toMutableList()
            var added = 0
            var updated = 0
            for (subject in result.subjects) {
                val index = nextSubjects.indexOfFirst { it.id == subject.id }
                val currentId = if (index >= 0) nextSubjects[index].id else null
                // Another subject (not the one being replaced) already uses the same code or name.
                val codeConflict = nextSubjects.firstOrNull { 
                    it.id != currentId && teacherExactKey(it.code) == teacherExactKey(subject.code) 
                }
                val nameConflict = nextSubjects.firstOrNull { 
                    it.id != currentId && teacherExactKey(it.name) == teacherExactKey(subject.name) 
                }
                if (codeConflict != null || nameConflict != null) {
                    allIssues += ImportIssue(
                        null,
                        "Không nhập môn ${subject.name}: trùng mã hoặc tên môn đã có.",
                        IssueSeverity.ERROR
                    )
                    continue
                }
                if (index >= 0) {
                    nextSubjects[index] = subject.copy(id = nextSubjects[index].id)
                    updated += 1
                } else {
                    nextSubjects += subject
                    added += 1
                }
            }
            val hasErrors = allIssues.any { it.severity == IssueSeverity.ERROR }
            if (!hasErrors && result.subjects.isNotEmpty()) {
                updateProject(
                    project.copy(
                        subjects = nextSubjects.sortedWith(naturalCodeComparator<Subject> { it.code })
                    )
                )
            }
            importIssues = allIssues
            statusMessage =
                if (hasErrors) {
                    "File môn học có lỗi nên chưa thay đổi danh mục hiện tại. Hãy sửa các dòng báo đỏ rồi nhập lại."
                } else if (result.subjects.isNotEmpty()) {
                    val warningCount = allIssues.count { it.severity == IssueSeverity.WARNING }
                    "Đã nhập môn: thêm $added, cập nhật $updated." +
                        if (warningCount > 0) " Còn $warningCount cảnh báo cần xem." else ""
                } else {
                    "Không nhập được môn học nào."
                }
        }.onFailure { error ->
            importIssues = listOf(
                ImportIssue(
                    null,
                    error.message ?: "Không đọc được file Excel.",
                    IssueSeverity.ERROR
                )
            )
            statusMessage = "Import môn học thất bại."
        }
    }

    // Same merge scheme for rooms. Unlike importSubjects, the success message does not mention
    // warnings.
    fun importRooms(path: Path) {
        runCatching {
            store.createAutomaticBackup(project, "before-import-rooms")
            val result = excelImporter.importRooms(path, project)
            val allIssues = result.issues.toMutableList()
            val nextRooms = project.rooms.toMutableList()
            var added = 0
            var updated = 0
            for (room in result.rooms) {
                val index = nextRooms.indexOfFirst { it.id == room.id }
                val currentId = if (index >= 0) nextRooms[index].id else null
                // Another room (not the one being replaced) already uses the same code or name.
                val codeConflict = nextRooms.firstOrNull { 
                    it.id != currentId && teacherExactKey(it.code) == teacherExactKey(room.code) 
                }
                val nameConflict = nextRooms.firstOrNull { 
                    it.id != currentId && teacherExactKey(it.name) == teacherExactKey(room.name) 
                }
                if (codeConflict != null || nameConflict != null) {
                    allIssues += ImportIssue(
                        null,
                        "Không nhập phòng ${room.name}: trùng mã hoặc tên phòng đã có.",
                        IssueSeverity.ERROR
                    )
                    continue
                }
                if (index >= 0) {
                    nextRooms[index] = room.copy(id = nextRooms[index].id)
                    updated += 1
                } else {
                    nextRooms += room
                    added += 1
                }
            }
            val hasErrors = allIssues.any { it.severity == IssueSeverity.ERROR }
            if (!hasErrors && result.rooms.isNotEmpty()) {
                updateProject(
                    project.copy(
                        rooms = nextRooms.sortedWith(naturalCodeComparator<Room> { it.code })
                    )
                )
            }
            importIssues = allIssues
            statusMessage =
                if (hasErrors) {
                    "File phòng chức năng có lỗi nên chưa thay đổi danh mục hiện tại. Hãy sửa các dòng báo đỏ rồi nhập lại."
                } else if (result.rooms.isNotEmpty()) {
                    "Đã nhập phòng: thêm $added, cập nhật $updated."
                } else {
                    "Không nhập được phòng chức năng nào."
                }
        }.onFailure { error ->
            importIssues = listOf(
                ImportIssue(
                    null,
                    error.message ?: "Không đọc được file Excel.",
                    IssueSeverity.ERROR
                )
            )
            statusMessage = "Import phòng chức năng thất bại."
        }
    }

    // First step of the assignment import: parses the file and records the baseline project. It
    // builds a merged candidate but does not change the project; confirmAssignmentImport commits
    // it later.
    fun importAssignments(path: Path) {
        assignmentImportFile = path
        assignmentImportBaseline = project
        assignmentImportCandidate = null
        assignmentImportPreview = null
        runCatching {
            val result = excelImporter.importAssignments(path, project)
            // Reuse an existing assignment that matches the imported row apart from
            // its id, teacher order and a blank room.
            val assignments = result.assignments.map { imported ->
                project.assignments.singleOrNull { region ->
                    region.copy(
                        id = imported.id,
                        teacherIds = region.teacherIds.sorted(),
                        roomId = region.roomId?.ifBlank { null },
                    ) == imported.copy(teacherIds = imported.teacherIds.sorted())
                } ?: imported
            }
            // Set comparison ignores order. When the file repeats the current assignments, the
            // candidate keeps the existing list exactly.
            val unchangedAssignments = assignments.toSet() ==
                project.assignments.toSet()
            // Any placement, fixed placement or combined group counts as existing timetable work
            // that refers to assignment ids.
            val hasGeneratedSchedule = project.placements.isNotEmpty() ||
                project.fixedPlacements.isNotEmpty() ||
                project.combinedLessonGroups.isNotEmpty()
            // Changing assignments under existing timetable work is refused with an ERROR, so no
            // candidate is built. Re-importing identical assignments is still allowed.
            val scheduleImportError = if (
                hasGeneratedSchedule && !unchangedAssignments
            ) {
                listOf(
                    ImportIssue(
                        null,
                        "PCGD mới khác dữ liệu đang có TKB, tiết khóa hoặc nhóm ghép. Chưa nhập để bảo toàn dữ liệu. Hãy sao lưu và chỉnh PCGD có kiểm soát.",
                        IssueSeverity.ERROR,
                    ),
                )
            } else {
                emptyList()
            }
            val previewResult = result.copy(
                issues = result.issues + scheduleImportError,
            )
            assignmentImportPreview = previewResult
            importIssues = previewResult.issues
            if (previewResult.issues.any { it.severity == IssueSeverity.ERROR }) {
                statusMessage =
                    "PCGD có lỗi; xem chi tiết trong kết quả phân tích. Dữ liệu chưa thay đổi."
            } else if (result.assignments.isNotEmpty()) {
                // Entities created by the importer are added, and distinctBy keeps the first
                // occurrence, so an existing record wins over a created one with the same id.
                val mergedCampuses =
                    (project.campuses + result.createdCampuses).distinctBy { it.id }
                val mergedClasses =
                    (project.classes + result.createdClasses).distinctBy { it.id }
                val mergedTeachers =
                    (project.teachers + result.createdTeachers).distinctBy { it.id }
                val mergedSubjects =
                    (project.subjects + result.createdSubjects).distinctBy { it.id }
                val mergedRooms =
                    (project.rooms + result.createdRooms).distinctBy { it.id }
                val imported = project.copy(
                    campuses = mergedCampuses,
                    classes = mergedClasses,
                    teachers = mergedTeachers,
                    subjects = mergedSubjects,
                    rooms = mergedRooms,
                    assignments = if (unchangedAssignments) {
                        project.assignments
                    } else {
                        assignments
                    },
                )
                assignmentImportCandidate = imported.withTeacherShortNames()
                statusMessage =
                    "Đã phân tích PCGD; chờ xác nhận nhập."
            } else {
                statusMessage = "Không nhập được dòng phân công nào."
            }
        }
            .onFailure { error ->
                val failureMessage = error.message
                    ?: "Không đọc được file Excel."
                importIssues = listOf(
                    ImportIssue(
                        null,
                        failureMessage,
                        IssueSeverity.ERROR,
                    ),
                )
                assignmentImportPreview = AssignmentImportResult(
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    issues = importIssues,
                )
                runCatching {
                    Files.writeString(
                        store.projectsDirectory.resolve("pcgd-import-error.log"),
                        error.stackTraceToString(),
                    )
                }
                statusMessage = "Import phân công thất bại."
            }
    }

    fun cancelAssignmentImport() {
        assignmentImportPreview = null
        assignmentImportCandidate = null
        assignmentImportBaseline = null
        assignmentImportFile = null
    }

    fun confirmAssignmentImport() {
        // Without a candidate (no analysis, or one with errors) the call does nothing.
        val candidate = assignmentImportCandidate ?: return
        // An edit made after the analysis invalidates the candidate, because it was merged from
        // the baseline. The pending import is cancelled and must be analyzed again.
        if (project != assignmentImportBaseline) {
            cancelAssignmentImport()
            statusMessage = "Dự án đã thay đổi; hãy phân tích file PCGD lại."
            return
        }
        // All derived values are computed before the backup and autosave, and the in-memory fields
        // change only after the save succeeds. updateProject is bypassed, so placements and
        // combined groups stay as the candidate holds them.
        runCatching {
            val imported = candidate.touch()
            val importedUnplaced = calculateUnplaced(imported)
            val importedWarning = solver.validatePlacementIntegrity(
                imported,
                imported.placements,
            )
            store.createAutomaticBackup(project, "before-import-assignments")
            store.saveAutosave(imported)
            rememberScheduleEdit()
            project = imported
            unplacedLessons = importedUnplaced
            placementIntegrityWarning = importedWarning
            cancelAssignmentImport()
            statusMessage =
                "Đã nhập ${imported.assignments.size} dòng PCGD; đã sao lưu dữ liệu trước nhập."
        }.onFailure { error ->
            statusMessage =
                "Không thể lưu PCGD: ${error.message}. Dữ liệu chưa thay đổi."
            // On failure the error is prepended to the existing issues so the preview shows why
            // nothing was saved.
            assignmentImportPreview =
                assignmentImportPreview?.copy(
                    issues = listOf(
                        ImportIssue(null, statusMessage, IssueSeverity.ERROR),
                    ) + importIssues,
                )
        }
    }

    // Reports analysis results. A missing preview throws inside the block, and exportExcel turns
    // that into a failure message.
    fun exportAssignmentImportReport(destination: Path) = exportExcel(
        "báo cáo nhập PCGD",
        destination,
    ) {
        val current = assignmentImportPreview
            ?: error("Chưa có kết quả phân tích.")
        excelExporter.exportAssignmentImportReport(destination, current)
    }

    fun exportTeacherTemplate(destination: Path) = exportExcel(
        "mẫu nhập giáo viên",
        destination,
    ) { excelExporter.exportTeacherTemplate(destination) }

    fun exportClassTemplate(destination: Path) = exportExcel(
        "mẫu nhập lớp học",
        destination,
    ) { excelExporter.exportClassTemplate(destination, project) }

    fun exportSubjectTemplate(destination: Path) = exportExcel(
        "mẫu nhập môn học",
        destination,
    ) { excelExporter.exportSubjectTemplate(destination) }

    fun exportRoomTemplate(destination: Path) = exportExcel(
        "mẫu nhập phòng chức năng",
        destination,
    ) { excelExporter.exportRoomTemplate(destination, project) }

    // Needs lastClassImportPath from an earlier importClasses call and writes the current
    // importIssues into a copy of that file.
    fun exportClassImportErrors(destination: Path) = exportExcel(
        "file lỗi nhập lớp",
        destination,
    ) {
        val importSource = lastClassImportPath
            ?: error("Chưa có file lớp học vừa nhập bị lỗi.")
        excelExporter.exportImportErrorWorkbook(
            importSource,
            destination,
            importIssues,
            project,
        )
    }

    fun exportTeacherCatalog(destination: Path) = exportExcel(
        "mẫu giáo viên kèm dữ liệu",
        destination,
    ) { excelExporter.exportTeacherCatalog(project, destination) }

    fun exportClassCatalog(destination: Path) = exportExcel(
        "mẫu lớp học kèm dữ liệu",
        destination,
    ) { excelExporter.exportClassCatalog(project, destination) }

    fun exportSubjectCatalog(destination: Path) = exportExcel(
        "mẫu môn học kèm dữ liệu",
        destination,
    ) { excelExporter.exportSubjectCatalog(project, destination) }

    fun exportRoomCatalog(destination: Path) = exportExcel(
        "mẫu phòng chức năng kèm dữ liệu",
        destination,
    ) { excelExporter.exportRoomCatalog(project, destination) }

    fun exportAssignmentTemplate(destination: Path, layout: AssignmentTemplateLayout) =
        exportExcel(
            "mẫu nhập PCGD ${layout.label.lowercase()}",
            destination,
        ) { excelExporter.exportAssignmentTemplate(project, destination, layout) }

    fun exportAssignments(destination: Path) {
        exportExcel("PCGD hiện tại", destination) {
            excelExporter.exportAssignments(project, destination)
        }
    }

    // Builds one row per cause of each diagnostic. The proposal comes from the first matching
    // relief option, then the diagnostic's first quantified suggestion, then a fixed text chosen
    // by cause key.
    fun exportSolveDiagnostics(completion: SolveCompletionInfo, destination: Path) {
        exportExcel("chẩn đoán xếp TKB", destination) {
            val options = bottleneckReliefOptions(completion)
            val rows = completion.diagnostics.flatMap { diagnostic ->
                diagnostic.causes.map { cause ->
                    val option = options.firstOrNull { option ->
                        option.assignmentId == diagnostic.assignmentId && option.causeKey == cause.key
                    }
                    val quantifiedSuggestion = diagnostic.suggestions.firstOrNull()
                    SolveDiagnosticExportRow(
                        subject = diagnostic.subjectCode,
                        teacher = diagnostic.teacherNames,
                        classCode = diagnostic.classCode,
                        remainingPeriods = diagnostic.remainingPeriods,
                        cause = cause.label,
                        blockedSlots = cause.blockedSlots,
                        detail = cause.detail,
                        proposal = option?.let { "${it.title}: ${it.detail}" }
                            ?: quantifiedSuggestion?.let { "${it.title}: ${it.detail}" }
                            ?: when (cause.key) {
                                "class_unavailable" -> "Bỏ các tiết nghỉ đã nhập nhầm hoặc giảm/chuyển PCGD để phù hợp số ô học còn lại."
                                "teacher_conflict" -> "Đổi sang giáo viên thay thế được liệt kê trong thẻ chẩn đoán hoặc giảm/chuyển số tiết PCGD."
                                "room_conflict" -> "Đổi sang phòng cùng cơ sở được liệt kê hoặc bỏ khóa phòng nếu môn không bắt buộc phòng chuyên biệt."
                                "class_conflict" -> "Rà lại PCGD của lớp; nếu tổng PCGD vượt số ô học, giảm xuống mức tối đa được nêu trong thẻ chẩn đoán."
                                else -> "Xem thẻ chẩn đoán để chọn phương án định lượng phù hợp."
                            },
                        action = when {
                            // The action text follows the same order: an option that can be
                            // auto-applied, then a quantified suggestion, then manual review.
                            option?.canAutoApply == true -> "Có thể chọn đề xuất trong hộp thoại"
                            quantifiedSuggestion != null -> "Mở Đề xuất chỉnh sửa PCGD để đi đến đúng lớp/môn"
                            else -> "Cần kiểm tra/chỉnh theo nguyên nhân"
                        }
                    )
                }
            }
            excelExporter.exportSolveDiagnostics(rows, destination)
        }
    }

    // Returns true on success, or false after putting the error in statusMessage. The project
    // itself does not change.
    fun exportBackup(destination: Path): Boolean {
        return runCatching {
            store.exportBackup(project, destination)
            statusMessage = "Đã tạo bản sao lưu: ${destination.fileName}"
            true
        }.getOrElse {
            statusMessage = "Không thể tạo bản sao lưu: ${it.message}"
            false
        }
    }

    // Runs the export on the IO dispatcher and passes this controller to exportSelectedExcelBlock,
    // which produces the result.
    suspend fun exportSelectedExcel(destination: Path, option: ExcelTimetableExportOption, openAfterExport: Boolean): Boolean =
        withContext(Dispatchers.IO) { exportSelectedExcelBlock(openAfterExport, this@AppController, destination, option) }

    fun restoreBackup(source: Path): Boolean {
        return runCatching {
            // A null result from the store is turned into an error, so an unreadable package is
            // reported through statusMessage and the current project stays.
            val restored = store.restoreBackup(source) ?: error("Gói backup không hợp lệ")
            // The current project is backed up only after the restored data has been read, and
            // before it is replaced.
            store.createAutomaticBackup(project, "before-restore")
            // Assigned directly rather than through updateProject, so restored placements are
            // kept. Schedule undo and the applied relief ids are cleared because they describe the
            // previous project.
            project = restored.withTeacherShortNames().touch()
            unplacedLessons = calculateUnplaced(project)
            store.saveAutosave(project)
            importIssues = emptyList()
            scheduleUndo.clear()
            scheduleRedo.clear()
            appliedBottleneckReliefIds = emptySet()
            refreshTimetableHistory()
            statusMessage = "Đã khôi phục dữ liệu từ ${source.fileName}."
            true
        }.getOrElse {
            statusMessage = "Không thể khôi phục: ${it.message}"
            false
        }
    }

    fun newProject() {
        // The old project is backed up first. The fresh project is autosaved and its history
        // listed, and both schedule undo stacks are emptied.
        store.createAutomaticBackup(project, "before-new-project")
        project = SchoolProject()
        exportCampusIds = emptySet()
        exportEachCampus = false
        unplacedLessons = emptyList()
        importIssues = emptyList()
        scheduleUndo.clear()
        scheduleRedo.clear()
        appliedBottleneckReliefIds = emptySet()
        store.saveAutosave(project)
        refreshTimetableHistory()
        statusMessage = "Đã tạo dự án mới; dữ liệu cũ đã được backup."
    }

    fun clearImportReport() { importIssues = emptyList() }

    // Keeps at most the last 100 schedule states for undo.
    private fun rememberScheduleEdit() {
        // Pushes the state before the edit. The stack is trimmed to 100 from the oldest end, and
        // redo is cleared since a new edit starts a new branch.
        scheduleUndo.addLast(project)
        while (scheduleUndo.size > 100) scheduleUndo.removeFirst()
        scheduleRedo.clear()
    }

    fun undoScheduleEdit() {
        // Swaps whole projects and bypasses updateProject, so restoring an older project never
        // clears its placements. touch gives a new instance, which also invalidates the validation
        // cache.
        val previous = scheduleUndo.removeLastOrNull() ?: return
        scheduleRedo.addLast(project)
        project = previous.touch()
        unplacedLessons = calculateUnplaced(project)
        store.saveAutosave(project)
        refreshPlacementIntegrityWarning()
        statusMessage = "Đã hoàn tác thao tác đổi tiết gần nhất."
    }

    fun redoScheduleEdit() {
        val next = scheduleRedo.removeLastOrNull() ?: return
        // Mirror of undoScheduleEdit: the current project goes back onto the undo stack before the
        // redo state is applied.
        scheduleUndo.addLast(project)
        project = next.touch()
        unplacedLessons = calculateUnplaced(project)
        store.saveAutosave(project)
        refreshPlacementIntegrityWarning()
        statusMessage = "Đã làm lại thao tác đổi tiết."
    }

    fun restoreTimetableSnapshot(entry: TimetableHistoryEntry) {
        val saved = store.loadTimetableSnapshot(entry) ?: run {
            statusMessage = "Không thể mở bản TKB đã lưu."
            return
        }
        // Only placements come from the snapshot, and those whose assignment no longer exists are
        // dropped. Catalog and constraints stay as they are now.
        val validAssignmentIds = project.assignments.mapTo(HashSet()) { it.id }
        val restoredPlacements = saved.placements.filter { it.assignmentId in validAssignmentIds }
        // Any kept placement outside the current week configuration refuses the whole restore,
        // rather than restoring it partly.
        if (restoredPlacements.any { !project.schedule.allowsSlot(it.dayOfWeek, it.session, it.period) }) {
            statusMessage = "TKB đã lưu có tiết ngoài cấu hình hiện tại. Hãy khôi phục cấu hình tương ứng trước."
            return
        }
        // Recorded as a schedule edit, and placements are preserved so updateProject does not
        // clear what is being restored.
        rememberScheduleEdit()
        updateProject(project.copy(placements = restoredPlacements), preservePlacements = true)
        statusMessage = "Đã khôi phục TKB lúc ${entry.savedAt.format(VIETNAMESE_DATE_TIME)}."
    }

    private fun refreshTimetableHistory() {
        timetableHistory = store.listTimetableSnapshots(project.id)
    }

    // Builds relief suggestions from the diagnostics of a finished, incomplete solve. It returns
    // nothing after an optimization run or when every period was placed. Options are de-duplicated
    // by id, auto-applicable ones already applied are removed, and the list is sorted and cut to
    // 20.
    fun bottleneckReliefOptions(completion: SolveCompletionInfo): List<BottleneckReliefOption> {
        if (completion.optimization || completion.unplacedPeriods == 0) return emptyList()

        val options = mutableListOf<BottleneckReliefOption>()
        // Conflicts that can be resolved by moving already placed periods around.
        val smartRepairCauseKeys = setOf(
            "class_conflict",
            "teacher_conflict",
            "room_conflict"
        )

        fun isSmartRepairCauseKey(key: String): Boolean = key in smartRepairCauseKeys

        // The smart repair is offered once when any diagnostic has a class, teacher or room
        // conflict. After it is applied, its id stays in appliedBottleneckReliefIds until a fresh
        // solve resets the set.
        val hasSmartRepair = completion.diagnostics.any { diagnostic ->
            diagnostic.causes.any { cause -> isSmartRepairCauseKey(cause.key) }
        }
        if (hasSmartRepair && "SMART_REPAIR" !in appliedBottleneckReliefIds) {
            options += BottleneckReliefOption(
                id = "SMART_REPAIR",
                title = "Tự hoán đổi các tiết đang chiếm chỗ",
                detail = "Giữ nguyên toàn bộ ràng buộc; TuanTKB thử dịch chuyển dây chuyền các tiết đang xếp để tạo chỗ cho tiết còn thiếu.",
                impact = BottleneckImpact.VERY_LOW,
                causeKey = "smart_repair"
            )
        }

        completion.diagnostics.forEach { diagnostic ->
            val assignment = project.assignments.firstOrNull { it.id == diagnostic.assignmentId } ?: return@forEach
            val subject = project.subjects.firstOrNull { it.id == assignment.subjectId }
            val subjectCode = subject?.code ?: diagnostic.subjectCode
            val schoolClass = project.classes.firstOrNull { it.id == assignment.classId }
            val classCode = schoolClass?.code ?: diagnostic.classCode
            val consecutiveRule = project.subjectConsecutiveRule(assignment.subjectId, assignment.classId)
            // Offered for any diagnosed assignment with a consecutive block rule, whatever its
            // causes. The id encodes the counts: with 2 blocks it is "BLOCK:id:2:1", and 1 block
            // gives next 0, which removes the requirement.
            if (consecutiveRule.doublePeriodsPerWeek > 0) {
                val previous = consecutiveRule.doublePeriodsPerWeek
                val next = (previous - 1).coerceAtLeast(0)
                options += BottleneckReliefOption(
                    id = "BLOCK:${assignment.id}:$previous:$next",
                    title = if (next == 0) {
                        "Bỏ yêu cầu block ${consecutiveRule.blockLength} tiết liền của $subjectCode lớp $classCode"
                    } else {
                        "Giảm số block ${consecutiveRule.blockLength} tiết liền của $subjectCode lớp $classCode: $previous → $next"
                    },
                    detail = "Chỉ thực hiện khi người dùng xác nhận. Đây là phương án cuối khi TuanTKB không thể khôi phục đủ block bằng cách đổi vị trí.",
                    impact = BottleneckImpact.MEDIUM,
                    assignmentId = assignment.id,
                    causeKey = "consecutive_block"
                )
            }

            // The options built here without canAutoApply use its default.
            // applyConstraintReliefOption has no branch for the room_unavailable,
            // subject_unavailable and fixed_conflict keys, so choosing those changes no
            // constraint.
            diagnostic.causes.forEach { cause ->
                when (cause.key) {
                    "room_unavailable" -> options += BottleneckReliefOption(
                        id = "MANUAL:${cause.key}:${assignment.id}",
                        title = "Xem lại thời gian phòng không sử dụng",
                        detail = "Đây là ràng buộc cứng đã được khai báo chủ động. TuanTKB chỉ cảnh báo, không tự xóa.",
                        impact = BottleneckImpact.MANUAL,
                        assignmentId = assignment.id,
                        causeKey = cause.key
                    )
                    "subject_unavailable" -> options += BottleneckReliefOption(
                        id = "MANUAL:${cause.key}:${assignment.id}",
                        title = "Xem lại thời gian cấm của môn",
                        detail = "Đây là ràng buộc cứng đã được khai báo chủ động. TuanTKB chỉ cảnh báo, không tự xóa.",
                        impact = BottleneckImpact.MANUAL,
                        assignmentId = assignment.id,
                        causeKey = cause.key
                    )
                    "fixed_conflict" -> options += BottleneckReliefOption(
                        id = "MANUAL:${cause.key}:${assignment.id}",
                        title = "Xem lại tiết cố định",
                        detail = "Đây là ràng buộc cứng đã được khai báo chủ động. TuanTKB chỉ cảnh báo, không tự xóa.",
                        impact = BottleneckImpact.MANUAL,
                        assignmentId = assignment.id,
                        causeKey = cause.key
                    )
                    "subject_group_distinct", "subject_group_periods" -> {
                        val groups = project.subjectGroups.filter { assignment.subjectId in it.subjectIds }
                        groups.forEach { group ->
                            val rule = project.subjectGroupRules.firstOrNull { it.groupId == group.id } ?: return@forEach
                            // A group rule with no class ids applies to every class. The limit
                            // matching the cause is raised by one, and a null limit gives no
                            // option.
                            val applies = rule.classIds.isEmpty() || assignment.classId in rule.classIds
                            if (!applies) return@forEach
                            val oldValue = if (cause.key == "subject_group_periods") rule.maxPeriodsPerSession else rule.maxDistinctSubjectsPerSession
                            if (oldValue != null) {
                                options += BottleneckReliefOption(
                                    id = "GROUP:${cause.key}:${group.id}:$oldValue:${oldValue + 1}",
                                    title = "Nới giới hạn nhóm môn ${group.name} thêm 1",
                                    detail = "Tăng đúng giới hạn nhóm đang chặn lớp $classCode.",
                                    impact = BottleneckImpact.MEDIUM,
                                    assignmentId = assignment.id,
                                    causeKey = cause.key,
                                    group.id
                                )
                            }
                        }
                    }
                    "subject_morning_weekly_limit", "subject_afternoon_weekly_limit" -> {
                        val rule = project.subjectClassRule(assignment.subjectId, assignment.classId)
                        val oldValue = if (cause.key == "subject_morning_weekly_limit") rule.maxMorningPeriodsPerWeek else rule.maxAfternoonPeriodsPerWeek
                        // Offered only while the weekly limit is below the assignment's periods.
                        // With a limit of 2 and 4 periods per week the option reads 2 → 3; at 4
                        // nothing is offered.
                        if (oldValue != null && oldValue < assignment.periodsPerWeek) {
                            val label = if (cause.key == "subject_morning_weekly_limit") "sáng" else "chiều"
                            options += BottleneckReliefOption(
                                id = "WEEKLY:${cause.key}:${assignment.id}:$oldValue:${oldValue + 1}",
                                title = "Tăng giới hạn tiết $label/tuần của $subjectCode lớp $classCode: $oldValue → ${oldValue + 1}",
                                detail = "Nới một đơn vị cho đúng môn/lớp đang thiếu vị trí.",
                                impact = BottleneckImpact.LOW,
                                assignmentId = assignment.id,
                                causeKey = cause.key
                            )
                        }
                    }
                    "class_unavailable" -> Unit
                    "alternate_days" -> options += BottleneckReliefOption(
                        id = "ALT:${assignment.id}",
                        title = "Cho phép $subjectCode lớp $classCode học ở hai ngày liền nhau",
                        detail = "Tắt riêng quy tắc học cách ngày của môn/lớp này.",
                        impact = BottleneckImpact.MEDIUM,
                        assignmentId = assignment.id,
                        causeKey = cause.key
                    )
                    "teacher_unavailable" -> {
                        // Offers up to three of the teacher's own unavailable cells per cause. A
                        // cell qualifies only if the subject's session rule allows it, the week
                        // has it, and neither the class nor the subject is blocked there. The last
                        // two positional arguments are the slot id as targetId and canAutoApply.
                        val sessionRule = project.effectiveSubjectSessionRule(assignment)
                        project.teacherUnavailableSlots
                            .asSequence()
                            .filter { slotMatchesAssignment(assignment, it) }
                            .filter { slotBlocksAssignment(sessionRule, this, assignment, it) }
                            .take(3)
                            .forEach { slot ->
                                val teacher = project.teachers.firstOrNull { it.id == slot.teacherId }
                                val teacherName = teacher?.timetableName ?: "GV"
                                val session = if (slot.session == Session.MORNING) "sáng" else "chiều"
                                options += BottleneckReliefOption(
                                    id = "TEACHER_OFF:${slot.id}",
                                    title = "Cho phép $teacherName dạy ngoại lệ: Thứ ${slot.dayOfWeek} tiết ${slot.period} $session",
                                    detail = "Chỉ gỡ đúng ô nghỉ cá nhân này của giáo viên. Lịch nghỉ của lớp và các ràng buộc nhà trường vẫn giữ nguyên.",
                                    impact = BottleneckImpact.MEDIUM,
                                    assignmentId = assignment.id,
                                    causeKey = "teacher_unavailable",
                                    slot.id,
                                    true
                                )
                            }
                    }
                    "subject_one_session" -> options += BottleneckReliefOption(
                        id = "ONE_SESSION:${assignment.id}",
                        title = "Cho phép $subjectCode lớp $classCode học cả hai ca trong cùng ngày",
                        detail = "Tắt riêng giới hạn chỉ học 1 buổi/ngày của môn/lớp này.",
                        impact = BottleneckImpact.MEDIUM,
                        assignmentId = assignment.id,
                        causeKey = cause.key
                    )
                    "max_session" -> {
                        // Offered only while the effective per-session maximum is below the longer
                        // session. With morning 5 and afternoon 4, a current 3 gives 3 → 4 and a
                        // current 5 gives nothing.
                        val oldValue = project.effectiveMaxPeriodsPerSession(assignment)
                        val maxAvailable = maxOf(project.schedule.morningPeriods, project.schedule.afternoonPeriods).coerceAtLeast(1)
                        if (oldValue < maxAvailable) {
                            options += BottleneckReliefOption(
                                id = "MAX_SESSION:${assignment.id}:$oldValue:${oldValue + 1}",
                                title = "Tăng tối đa tiết/buổi của $subjectCode lớp $classCode: $oldValue → ${oldValue + 1}",
                                detail = "Nới đúng 1 tiết trong một buổi, không thay đổi buổi học hay lịch nghỉ.",
                                impact = BottleneckImpact.LOW,
                                assignmentId = assignment.id,
                                causeKey = cause.key
                            )
                        }
                    }
                    "subject_session" -> {
                        val mode = project.effectiveSubjectSessionRule(assignment).mode
                        // Modes BOTH and FIXED get no option; the other modes can be widened to
                        // BOTH.
                        if (mode != SubjectSessionMode.BOTH && mode != SubjectSessionMode.FIXED) {
                            options += BottleneckReliefOption(
                                id = "SESSION:${assignment.id}",
                                title = "Cho $subjectCode lớp $classCode học cả sáng và chiều",
                                detail = "Chỉ nới buổi học của đúng môn/lớp đang kẹt; các lớp khác giữ nguyên.",
                                impact = BottleneckImpact.LOW,
                                assignmentId = assignment.id,
                                causeKey = cause.key
                            )
                        }
                    }
                    "teacher_max_sessions", "teacher_afternoon_limit", "teacher_max_periods",
                    "teacher_morning_limit", "teacher_max_days", "teacher_one_session" -> {
                        // One option per teacher of the assignment. A limit is offered only when
                        // it is set and still below the week's ceiling: sessions per week with 5
                        // days and afternoons is 10, and morning or afternoon sessions and days
                        // are each 5.
                        assignment.teacherIds.forEach { teacherId ->
                            val teacher = project.teachers.firstOrNull { it.id == teacherId } ?: return@forEach
                            val teacherRule = project.teacherLoadRule(teacherId)
                            val oldValue = when (cause.key) {
                                "teacher_max_sessions" -> teacherRule.maxSessionsPerWeek
                                "teacher_morning_limit" -> teacherRule.maxMorningSessionsPerWeek
                                "teacher_afternoon_limit" -> teacherRule.maxAfternoonSessionsPerWeek
                                "teacher_max_days" -> teacherRule.maxTeachingDaysPerWeek
                                "teacher_max_periods" -> teacherRule.maxPeriodsPerSession
                                else -> if (teacherRule.oneSessionPerDay) 1 else 0
                            }
                            val canSuggest = when (cause.key) {
                                "teacher_max_sessions" -> teacherRule.maxSessionsPerWeek?.let { it < project.schedule.teachingDays.size * if (project.schedule.hasAfternoonSession) 2 else 1 } == true
                                "teacher_morning_limit" -> teacherRule.maxMorningSessionsPerWeek?.let { it < project.schedule.teachingDays.size } == true
                                "teacher_afternoon_limit" -> teacherRule.maxAfternoonSessionsPerWeek?.let { it < project.schedule.teachingDays.size } == true
                                "teacher_max_days" -> teacherRule.maxTeachingDaysPerWeek?.let { it < project.schedule.teachingDays.size } == true
                                "teacher_max_periods" -> teacherRule.maxPeriodsPerSession?.let { it < maxOf(project.schedule.morningPeriods, project.schedule.afternoonPeriods) } == true
                                "teacher_one_session" -> teacherRule.oneSessionPerDay
                                else -> false
                            }
                            if (!canSuggest) return@forEach
                            val title = when (cause.key) {
                                "teacher_max_sessions" -> "Tăng số buổi dạy tối đa của ${teacher.timetableName} thêm 1 buổi"
                                "teacher_morning_limit" -> "Tăng số buổi sáng tối đa của ${teacher.timetableName} thêm 1"
                                "teacher_afternoon_limit" -> "Tăng số buổi chiều tối đa của ${teacher.timetableName} thêm 1"
                                "teacher_max_days" -> "Tăng số ngày dạy tối đa của ${teacher.timetableName} thêm 1 ngày"
                                "teacher_max_periods" -> "Tăng số tiết/buổi tối đa của ${teacher.timetableName} thêm 1"
                                else -> "Cho ${teacher.timetableName} dạy cả sáng và chiều trong một ngày"
                            }
                            // The id carries the old limit, or -1 when unset, so raising a limit
                            // and diagnosing again yields a new id.
                            options += BottleneckReliefOption(
                                id = "TEACHER:${cause.key}:$teacherId:${oldValue ?: -1}",
                                title = title,
                                detail = "Chỉ nới ràng buộc tải dạy của giáo viên đang gây nút thắt.",
                                impact = BottleneckImpact.MEDIUM,
                                assignmentId = assignment.id,
                                causeKey = cause.key,
                                teacherId
                            )
                        }
                    }
                    else -> Unit
                }
            }
        }

        // distinctBy keeps the first option per id. Auto-applicable options already applied in
        // this sequence are removed, then the chained comparators sort and only the first 20 are
        // kept.
        return options
            .distinctBy { it.id }
            .filterNot { it.canAutoApply && it.id in appliedBottleneckReliefIds }
            .sortedWith(ReliefOptionsTitleComparator<BottleneckReliefOption>(ReliefOptionsImpactComparator<BottleneckReliefOption>()))
            .take(20)
    }

    // Replaces the rule for the subject–class pair. An empty rule is removed instead of stored.
    private fun replaceSubjectClassRule(
        source: SchoolProject,
        rule: SubjectClassRule
    ): SchoolProject {
        val retained = source.subjectClassRules.filterNot {
            it.subjectId == rule.subjectId && it.classId == rule.classId
        }
        return source.copy(
            subjectClassRules = if (rule.isEmpty()) retained else retained + rule
        )
    }

    // Tries to insert unplaced lessons by letting the editor move placed periods, without touching
    // constraints. It runs at most two passes and stops early when a pass inserts nothing, after
    // maxMoves insertions, or at the deadline.
    private fun smartRepairCurrentSchedule(
        source: SchoolProject,
        maxDurationMillis: Long = 8_000L,
        maxMoves: Int = 24
    ): SchoolProject {
        var working = source
        // The time budget is at least 500 ms; the default 8,000 ms becomes a deadline
        // 8,000,000,000 ns ahead.
        val deadlineNanos = System.nanoTime() + (maxDurationMillis.coerceAtLeast(500L) * 1_000_000L)
        var moves = 0

        repeat(2) {
            if (moves >= maxMoves || System.nanoTime() >= deadlineNanos) return working
            var changed = false
            // Each pass recomputes unplaced lessons from the working copy, sorts them with the
            // chained comparators, and handles at most 16.
            val remaining = calculateUnplaced(working)
                .sortedWith(AssignmentIdComparator<UnplacedLesson>(RemainingPeriodsDescendingComparator<UnplacedLesson>()))
                .take(16)

            for (item in remaining) {
                if (moves >= maxMoves || System.nanoTime() >= deadlineNanos) break
                // At most two insertions per lesson per pass. A lesson missing 1 period gets one
                // try, and one missing 5 gets two.
                var tries = minOf(item.remainingPeriods, 2)
                while (tries > 0 && moves < maxMoves && System.nanoTime() < deadlineNanos) {
                    // Without an afternoon session, only suggestions that leave constraints untouched are taken.
                    val suggestion = timetableEditor.suggestInsertions(
                        working,
                        item.assignment.id,
                        3
                    ).firstOrNull { candidate ->
                        working.schedule.hasAfternoonSession || candidate.preview.constraintChanges.isEmpty
                    } ?: break
                    // A suggestion the editor marks as not applicable ends the tries for this
                    // lesson only.
                    if (!suggestion.preview.canApply) break
                    working = timetableEditor.applyInsert(working, suggestion.preview)
                    changed = true
                    moves += 1
                    tries -= 1
                }
            }

            // A pass with no insertion cannot make the next pass better, so the working copy is
            // returned.
            if (!changed) return working
        }

        return working
    }

    suspend fun applyBottleneckReliefAndContinue(option: BottleneckReliefOption): Boolean =
        applyBottleneckReliefsAndContinue(listOf(option))

    // Relaxes the constraint named by the option's cause key; returns the updated project
    // and whether a constraint was changed.
    private fun applyConstraintReliefOption(
        source: SchoolProject,
        option: BottleneckReliefOption,
    ): Pair<SchoolProject, Boolean> {
        // Applies one relief by its cause key to a copy: it raises a limit by one (capped by the
        // week) or turns a flag off. The Boolean is true only when the targeted data was found and
        // changed. Unknown cause keys, including "smart_repair", return the source unchanged.
        var updated = source
        var changedConstraint = false
        val assignment = option.assignmentId?.let { id -> updated.assignments.firstOrNull { it.id == id } }
            when (option.causeKey) {
                "teacher_max_sessions", "teacher_afternoon_limit", "teacher_max_periods", "teacher_morning_limit", "teacher_max_days", "teacher_one_session" -> {
                    // The limit branches use !! and so require a set limit;
                    // bottleneckReliefOptions offers them only when the limit is set. A null limit
                    // throws, and the callers catch it.
                    val teacherId = option.targetId
                    if (teacherId != null) {
                        val old = updated.teacherLoadRule(teacherId)
                        val changed = when (option.causeKey) {
                            "teacher_max_sessions" -> old.copy(
                                maxSessionsPerWeek = (old.maxSessionsPerWeek!! + 1)
                                    .coerceAtMost(updated.schedule.teachingDays.size * if (updated.schedule.hasAfternoonSession) 2 else 1)
                            )
                            "teacher_afternoon_limit" -> old.copy(
                                maxAfternoonSessionsPerWeek = (old.maxAfternoonSessionsPerWeek!! + 1)
                                    .coerceAtMost(updated.schedule.teachingDays.size)
                            )
                            "teacher_max_periods" -> old.copy(
                                maxPeriodsPerSession = (old.maxPeriodsPerSession!! + 1)
                                    .coerceAtMost(maxOf(updated.schedule.morningPeriods, updated.schedule.afternoonPeriods))
                            )
                            "teacher_morning_limit" -> old.copy(
                                maxMorningSessionsPerWeek = (old.maxMorningSessionsPerWeek!! + 1)
                                    .coerceAtMost(updated.schedule.teachingDays.size)
                            )
                            "teacher_max_days" -> old.copy(
                                maxTeachingDaysPerWeek = (old.maxTeachingDaysPerWeek!! + 1)
                                    .coerceAtMost(updated.schedule.teachingDays.size)
                            )
                            else -> old.copy(oneSessionPerDay = false)
                        }
                        // The teacher's rule is replaced, and a rule left with no limit is
                        // removed.
                        updated = updated.copy(
                            teacherLoadRules = (updated.teacherLoadRules.filterNot { it.teacherId == teacherId } +
                                if (changed.isEmpty) emptyList() else listOf(changed)
                            )
                        )
                        changedConstraint = true
                    }
                }
                "subject_group_distinct", "subject_group_periods" -> {
                    val groupId = option.targetId
                    val old = groupId?.let { id -> updated.subjectGroupRules.firstOrNull { it.groupId == id } }
                    if (groupId != null && old != null) {
                        val changed = if (option.causeKey == "subject_group_periods") {
                            // plus(1) on a null limit stays null, so an unset group limit remains
                            // unset.
                            old.copy(maxPeriodsPerSession = old.maxPeriodsPerSession?.plus(1))
                        } else {
                            old.copy(maxDistinctSubjectsPerSession = old.maxDistinctSubjectsPerSession?.plus(1))
                        }
                        updated = updated.copy(
                            subjectGroupRules = updated.subjectGroupRules
                                .filterNot { it.groupId == groupId }
                                + changed
                        )
                        changedConstraint = true
                    }
                }
                "teacher_unavailable" -> {
                    val slotId = option.targetId
                    if (slotId != null && updated.teacherUnavailableSlots.any { it.id == slotId }) {
                        updated = updated.copy(teacherUnavailableSlots = updated.teacherUnavailableSlots.filterNot { it.id == slotId })
                        changedConstraint = true
                    }
                }

                "alternate_days" -> {
                    if (assignment != null) {
                        val old = updated.subjectClassRule(assignment.subjectId, assignment.classId)
                        updated = replaceSubjectClassRule(updated, old.copy(alternateDays = false))
                        changedConstraint = true
                    }
                }
                "consecutive_block" -> {
                    if (assignment != null) {
                        val old = updated.subjectConsecutiveRule(assignment.subjectId, assignment.classId)
                        // Lowers the block count by one, not below 0. The rule is stored again
                        // even when the result is 0.
                        val next = (old.doublePeriodsPerWeek - 1).coerceAtLeast(0)
                        updated = updated.copy(
                            subjectConsecutiveRules = updated.subjectConsecutiveRules
                                .filterNot { it.subjectId == assignment.subjectId && it.classId == assignment.classId } +
                                SubjectConsecutiveRule(assignment.subjectId, assignment.classId, next, old.blockLength)
                        )
                        changedConstraint = true
                    }
                }
                "subject_one_session" -> {
                    if (assignment != null) {
                        val old = updated.subjectClassRule(assignment.subjectId, assignment.classId)
                        updated = replaceSubjectClassRule(updated, old.copy(oneSessionPerDay = false))
                        changedConstraint = true
                    }
                }
                "max_session" -> {
                    if (assignment != null) {
                        val old = updated.subjectClassRule(assignment.subjectId, assignment.classId)
                        // Starts from the effective maximum, not the stored field. With an
                        // effective 2 and a longest session of 5 the stored limit becomes 3; at 5
                        // it stays 5.
                        val current = updated.effectiveMaxPeriodsPerSession(assignment)
                        val max = maxOf(updated.schedule.morningPeriods, updated.schedule.afternoonPeriods).coerceAtLeast(1)
                        updated = replaceSubjectClassRule(
                            updated,
                            old.copy(maxPeriodsPerSession = (current + 1).coerceAtMost(max))
                        )
                        changedConstraint = true
                    }
                }
                "subject_session" -> {
                    if (assignment != null) {
                        val old = updated.subjectClassRule(assignment.subjectId, assignment.classId)
                        updated = replaceSubjectClassRule(updated, old.copy(sessionMode = SubjectSessionMode.BOTH))
                        changedConstraint = true
                    }
                }
                "subject_morning_weekly_limit", "subject_afternoon_weekly_limit" -> {
                    if (assignment != null) {
                        val old = updated.subjectClassRule(assignment.subjectId, assignment.classId)
                        updated = if (option.causeKey == "subject_morning_weekly_limit") {
                            replaceSubjectClassRule(
                                updated,
                                old.copy(
                                    maxMorningPeriodsPerWeek = ((old.maxMorningPeriodsPerWeek ?: 0) + 1)
                                        .coerceAtMost(assignment.periodsPerWeek)
                                )
                            )
                        } else {
                            replaceSubjectClassRule(
                                updated,
                                old.copy(
                                    maxAfternoonPeriodsPerWeek = ((old.maxAfternoonPeriodsPerWeek ?: 0) + 1)
                                        .coerceAtMost(assignment.periodsPerWeek)
                                )
                            )
                        }
                        changedConstraint = true
                    }
                }
            }

        return updated to changedConstraint
    }

    // Applies the auto-applicable relief options one after another, then restarts the solver.
    // Returns false when nothing was applied.
    suspend fun applyBottleneckReliefsAndContinue(options: List<BottleneckReliefOption>): Boolean {
        val selected = options
            .filter { it.canAutoApply }
            .distinctBy { it.id }
            .sortedWith(ApplyReliefsTitleComparator<BottleneckReliefOption>(ApplyReliefsImpactComparator<BottleneckReliefOption>()))
        if (selected.isEmpty() || isSolving || isApplyingBottleneckRelief || isAutoFinishingTail) {
            return false
        }
        isApplyingBottleneckRelief = true
        bottleneckReliefProgressMessage = "Đang chuẩn bị áp dụng ${selected.size} phương án..."
        val previousCompletion = solveCompletion
        // The previous summary is cleared while working and restored if anything throws, so the
        // caller still sees the old diagnostics.
        solveCompletion = null
        val before = project
        return try {
            // Keep a backup of the untouched project before any relief is applied.
            withContext(Dispatchers.IO) {
                store.createAutomaticBackup(before, "before-bottleneck-relief")
            }
            var updated = before
            var changedConstraint = false
            // Constraint options run first, so smart repair sees the relaxed constraints. Progress
            // numbers count all selected options, smart repair included.
            val constraintOptions = selected.filterNot { it.causeKey == "smart_repair" }
            constraintOptions.forEachIndexed { index, option ->
                bottleneckReliefProgressMessage =
                    "Đang áp dụng phương án ${index + 1}/${selected.size}: ${option.title}"
                val (next, changed) = applyConstraintReliefOption(updated, option)
                updated = next
                changedConstraint = changedConstraint || changed
            }
            if (selected.any { it.causeKey == "smart_repair" }) {
                bottleneckReliefProgressMessage = "Đang thử hoán đổi nhanh các tiết đang chiếm chỗ..."
                updated = withContext(Dispatchers.Default) {
                    smartRepairCurrentSchedule(updated)
                }
            }
            // Ids are recorded even when an option changed nothing, so the same auto option is not
            // offered again until a fresh solve.
            appliedBottleneckReliefIds = appliedBottleneckReliefIds + selected.map { it.id }
            // Writes only a real change. One undo entry is pushed: a constraint entry when any
            // constraint changed (schedule moves from smart repair are then not separately
            // undoable), otherwise a schedule entry.
            if (updated != before) {
                if (changedConstraint) {
                    rememberConstraintChange()
                } else {
                    rememberScheduleEdit()
                }
                // Placements are preserved so the relaxed constraints do not clear the partial
                // timetable that the next solve starts from.
                updateProject(updated, preservePlacements = true)
            }
            statusMessage =
                "Đã nhận ${selected.size} phương án. Đang xếp tiếp từ phương án tốt nhất hiện tại..."
            bottleneckReliefProgressMessage = "Đã xử lý gợi ý; đang khởi động bộ xếp..."
            // Cleared before solving, so the flag covers only the relief step. The finally block
            // clears it again and resets the progress message.
            isApplyingBottleneckRelief = false
            solveTimetable(true)
            true
        } catch (error: Throwable) {
            statusMessage =
                "Không thể áp dụng phương án tháo nút thắt: ${error.message ?: "lỗi không xác định"}"
            solveCompletion = previousCompletion
            false
        } finally {
            isApplyingBottleneckRelief = false
            bottleneckReliefProgressMessage = ""
        }
    }

// ---------------- Automatic tail completion ----------------
    // Applies automatic relief options and re-solves in rounds until every period is
    // placed, the round limit is reached, or the placed count stops improving.
    suspend fun autoFinishTimetable(maxRounds: Int = 30) {
        // Polls every 80 ms until no solve or relief is running, then reads the latest
        // solveCompletion.
        while (isSolving || isApplyingBottleneckRelief) delay(80)
        if (isAutoFinishingTail) return
        var current = solveCompletion ?: return
        // Works only on a normal solve with unplaced periods. An optimization summary or a
        // complete timetable ends the call without changes.
        if (current.optimization || current.unplacedPeriods == 0) return

        isAutoFinishingTail = true
        automaticTailCompleted = false
        solveCompletion = null
        statusMessage = "Đang tự động xử lý phần tiết còn thiếu..."
        var bestPlaced = current.placedPeriods
        var stagnant = 0
        try {
            // One backup covers all rounds; the individual rounds add no backup of their own.
            withContext(Dispatchers.IO) {
                store.createAutomaticBackup(project, "before-auto-finish")
            }
            for (round in 0 until maxRounds) {
                // A stop ends the run only when it came during these rounds, not the one it started from.
                if (current.unplacedPeriods == 0 || (round > 0 && current.cancelled)) break

                // Picks the single best auto option per round with the chained comparators.
                // Without an afternoon session, only smart repair is allowed. When no option is
                // left, the round still re-solves from the current placements.
                val option = bottleneckReliefOptions(current)
                    .filter { it.canAutoApply && (project.schedule.hasAfternoonSession || it.causeKey == "smart_repair") }
                    .minWithOrNull(AutoFinishTitleComparator<BottleneckReliefOption>(AutoFinishImpactComparator<BottleneckReliefOption>()))
                var changedProject = project
                var changedConstraint = false

                if (option != null) {
                    bottleneckReliefProgressMessage = "Tự động xử lý phần còn lại · bước ${round + 1}/$maxRounds: ${option.title}"
                    if (option.causeKey == "smart_repair") {
                        changedProject = withContext(Dispatchers.Default) { smartRepairCurrentSchedule(project) }
                    } else {
                        val result = applyConstraintReliefOption(project, option)
                        changedProject = result.first
                        changedConstraint = result.second
                    }
                    appliedBottleneckReliefIds = appliedBottleneckReliefIds + option.id
                } else {
                    bottleneckReliefProgressMessage = "Tự động xếp tiếp từ phương án tốt nhất hiện tại · bước ${round + 1}/$maxRounds"
                }

                // Only a real change is written, with one undo entry of the matching kind and
                // placements preserved for the seeded solve.
                if (changedProject != project) {
                    if (changedConstraint) rememberConstraintChange() else rememberScheduleEdit()
                    updateProject(changedProject, preservePlacements = true)
                }
                solveCompletion = null
                // Each round re-solves from the current placements with a one-minute limit.
                // solveTimetable sets solveCompletion only on success, so a null afterward ends
                // the loop.
                solveTimetable(seedFromCurrent = true, timeLimitMinutesOverride = 1)
                val next = solveCompletion ?: break
                // Stops after 10 rounds in a row without beating the best placed count. With a
                // best of 300, ten rounds giving 300 or fewer end the run.
                if (next.placedPeriods > bestPlaced) {
                    bestPlaced = next.placedPeriods
                    stagnant = 0
                } else {
                    stagnant++
                }
                current = next
                if (stagnant >= 10) break
            }
            if (current.unplacedPeriods == 0) {
                statusMessage = "Đã tự động xử lý phần cuối và đạt 100%: ${current.placedPeriods}/${current.totalPeriods} tiết."
            } else {
                statusMessage = "Đã tự động thử phần cuối; hiện còn ${current.unplacedPeriods} tiết. Giữ phương án tốt nhất để anh kiểm tra nguyên nhân."
            }
        } catch (error: Throwable) {
            statusMessage = "Tự động xử lý phần cuối bị gián đoạn: ${error.message ?: "lỗi không xác định"}. Đã giữ phương án tốt nhất."
        } finally {
            isAutoFinishingTail = false
            automaticTailCompleted = true
            bottleneckReliefProgressMessage = ""
        }
    }

    // Lets auto-finish start without a previous summary. When none exists, it builds one from the
    // current placements; with total 200 and 180 placed it proceeds, while 0 or 200 placed
    // refuses.
    suspend fun continueSolvingAutomatically() {
        while (isSolving || isApplyingBottleneckRelief) delay(80)
        if (solveCompletion == null) {
            val total = project.assignments.sumOf { it.periodsPerWeek }
            val placed = project.placements.size
            if (placed <= 0 || placed >= total) {
                statusMessage = "Không có phần TKB dở để xếp tiếp."
                return
            }
            // Positional arguments: placed, total, zero attempts, not cancelled, timed out, the
            // current time limit, and no diagnostics.
            solveCompletion = SolveCompletionInfo(
                placed,
                total,
                0,
                false,
                true,
                solveTimeLimitMinutes,
                emptyList()
            )
        }
        autoFinishTimetable()
    }


    /**
     * Validates the campus data, backs up the project, runs the solver in the background,
     * stores the result and reports progress and the final status.
     */
    suspend fun solveTimetable(
        seedFromCurrent: Boolean = false,
        timeLimitMinutesOverride: Int? = null,
    ) {
        // A second call while solving returns silently. Campus errors are listed in statusMessage
        // and stop the run before any flag changes.
        if (isSolving) return
        val campusErrors = CampusValidator.validate(project)
            .filter { it.severity == IssueSeverity.ERROR }
        if (campusErrors.isNotEmpty()) {
            statusMessage = campusErrors.joinToString("\n") { "• ${it.detail}" }
            return
        }

        // A fresh solve forgets applied relief ids and the auto-finish state. A seeded
        // continuation keeps them so the same reliefs are not offered again.
        if (!seedFromCurrent) {
            appliedBottleneckReliefIds = emptySet()
            automaticTailCompleted = false
        }

        val sourceProject = project
        // Undo history is dropped at every run, because the new placements replace whatever those
        // states described.
        scheduleUndo.clear()
        scheduleRedo.clear()
        val maxAttempts = 1_000_000
        // The override is clamped like the stored setting. 3 minutes gives a limit of 180,000 ms.
        val timeLimitMinutes = (timeLimitMinutesOverride ?: solveTimeLimitMinutes).coerceIn(1, 10)
        val timeLimitMillis = timeLimitMinutes * 60_000L
        val totalPeriods = sourceProject.assignments.sumOf { it.periodsPerWeek }
        isSolving = true
        optimizationInProgress = false
        isStoppingSolver = false
        stopSolvingRequested = false
        solveCompletion = null
        solverProgress = SolverProgress(0, maxAttempts, 0, totalPeriods, 0L, timeLimitMillis)
        statusMessage = "Đang chuẩn bị dữ liệu và tạo backup an toàn..."

        val solveStartedAtNanos = System.nanoTime()
        // Captured by the progress callback, which runs on the solver's dispatcher. They hold the
        // time and placed count of the last published update.
        var lastPublishedAtNanos = 0L
        var lastPublishedPlaced = -1

        runCatching {
            withContext(Dispatchers.IO) {
                store.createAutomaticBackup(sourceProject, "before-solve")
            }

            val solverProject = sourceProject
            statusMessage = "Bộ xếp đang thử các phương án..."
            val seedPlacements = if (seedFromCurrent) sourceProject.placements else emptyList()
            val result = withContext(Dispatchers.Default) {
                solver.solve(
                    project = solverProject,
                    attempts = maxAttempts,
                    timeLimitMillis = timeLimitMillis,
                    onProgress = { progress ->
                        // Throttle UI updates: publish when complete, after 120 ms, or after 8 more periods.
                        val nowNanos = System.nanoTime()
                        val shouldPublish = progress.placedPeriods == progress.totalPeriods ||
                            nowNanos - lastPublishedAtNanos >= 120_000_000L ||
                            progress.placedPeriods - lastPublishedPlaced >= 8
                        if (shouldPublish) {
                            lastPublishedAtNanos = nowNanos
                            lastPublishedPlaced = progress.placedPeriods
                            // The write is applied as one snapshot change from the background
                            // thread, so Compose readers see whole progress values.
                            Snapshot.withMutableSnapshot {
                                solverProgress = progress
                            }
                        }
                    },
                    shouldCancel = { stopSolvingRequested },
                    seedPlacements = seedPlacements,
                )
            }

            val finalResult = result

            val integrityIssues = solver.validatePlacementIntegrity(
                project = solverProject,
                placements = finalResult.placements,
            )
            // A result that fails the integrity check throws here. runCatching turns it into a
            // failure message, and the project stays unchanged.
            check(integrityIssues.isEmpty()) {
                "Kết quả solver bị từ chối vì vi phạm toàn vẹn placement:\n" +
                    integrityIssues.joinToString("\n") { "• ${it.detail}" }
            }
            unplacedLessons = finalResult.unplaced
            // Built from the project captured at the start, so the saved project is the source
            // with the new placements. Placements are preserved, and the snapshot is saved before
            // the history is refreshed.
            updateProject(
                solverProject.copy(placements = finalResult.placements),
                preservePlacements = true,
            )
            val placedProject = project
            withContext(Dispatchers.IO) {
                store.saveTimetableSnapshot(placedProject)
            }
            refreshTimetableHistory()
            solveCompletion = SolveCompletionInfo(
                placedPeriods = finalResult.placements.size,
                totalPeriods = totalPeriods,
                attempts = finalResult.attempts,
                cancelled = finalResult.cancelled,
                timedOut = finalResult.timedOut,
                timeLimitMinutes = timeLimitMinutes,
                diagnostics = finalResult.diagnostics,
                elapsedMillis = ((System.nanoTime() - solveStartedAtNanos) / 1_000_000L)
                    .coerceAtLeast(0L),
            )
            val placedLessons = finalResult.placements.size
            val remainingPeriods = finalResult.unplaced.sumOf { it.remainingPeriods }
            // A cancel is reported first even if the timetable is complete; a timeout is reported
            // only when periods are still missing.
            statusMessage = when {
                finalResult.cancelled -> "Đã dừng và giữ phương án tốt nhất: " +
                    "$placedLessons/$totalPeriods tiết."
                finalResult.unplaced.isEmpty() -> "Đã đạt 100%: $placedLessons/$totalPeriods " +
                    "tiết sau ${finalResult.attempts} lượt thử."
                finalResult.timedOut -> "Hết $timeLimitMinutes phút; giữ phương án tốt nhất " +
                    "$placedLessons/$totalPeriods tiết."
                else -> "Đã xếp $placedLessons tiết; còn $remainingPeriods tiết chưa xếp."
            }
        }.onFailure {
            statusMessage = "Không thể xếp TKB: ${it.message}"
        }
        // These resets run after both success and failure, because runCatching keeps errors from
        // leaving the method first.
        isSolving = false
        isStoppingSolver = false
        stopSolvingRequested = false
        solverProgress = null
    }


    suspend fun optimizeTimetable(mode: OptimizationMode) {
        // Optimization needs a non-empty timetable with nothing unplaced; otherwise only a message
        // is set.
        if (isSolving || project.placements.isEmpty() || calculateUnplaced(project).isNotEmpty()) {
            statusMessage = "Cần xếp đủ 100% trước khi tối ưu thời khóa biểu."
            return
        }
        val sourceProject = project
        val profile = OptimizationProfile.FULL_POWER
        val requiredSessions = sourceProject.assignments.sumOf { it.periodsPerWeek }
        // The penalty and KPIs before and after are computed with the same FULL_POWER profile, so
        // the message compares like with like.
        val beforePenalty = solver.qualityPenalty(sourceProject, placements = sourceProject.placements, optimizationProfile = profile)
        val beforeKpis = solver.qualityKpis(sourceProject, sourceProject.placements, profile)
        isSolving = true
        optimizationInProgress = true
        isStoppingSolver = false
        stopSolvingRequested = false
        solveCompletion = null
        solverProgress = SolverProgress(
            attempt = 0,
            maxAttempts = 1_000_000,
            placedPeriods = requiredSessions,
            totalPeriods = requiredSessions,
            elapsedMillis = 0L,
            timeLimitMillis = mode.maxDurationMillis,
        )
        // Minutes come from integer division, so a 90,000 ms mode shows as 1 minute.
        statusMessage = "Đang ${mode.label.lowercase()} · tối đa ${mode.maxDurationMillis / 60_000L} phút..."
        val startedAt = System.nanoTime()
        runCatching {
            withContext(Dispatchers.IO) {
                store.createAutomaticBackup(sourceProject, "before-optimize")
            }
            val result = withContext(Dispatchers.Default) {
                solver.optimizeLocalSearch(
                    project = sourceProject,
                    warmStart = sourceProject.placements,
                    optimizationProfile = profile,
                    optimizationMode = mode,
                    maxEvaluatedStates = 500_000,
                    timeLimitMillis = mode.maxDurationMillis,
                    onProgress = { progress -> Snapshot.withMutableSnapshot { solverProgress = progress } },
                    shouldCancel = { stopSolvingRequested },
                )
            }
            // Validate optimization result before accepting
            val integrityIssues = solver.validatePlacementIntegrity(sourceProject, result.placements)
            // A result with integrity issues is rejected by throwing, so the current timetable
            // stays and the issues appear in the failure message.
            if (integrityIssues.isNotEmpty()) {
                val issueText = integrityIssues.joinToString("\n") { "• ${it.detail}" }
                throw IllegalStateException("Kết quả tối ưu bị từ chối vì vi phạm toàn vẹn placement:\n$issueText")
            }
            val afterPenalty = solver.qualityPenalty(sourceProject, placements = result.placements, optimizationProfile = profile)
            val afterKpis = solver.qualityKpis(sourceProject, result.placements, profile)
            unplacedLessons = result.unplaced
            // The optimized placements are applied to the project captured at the start, with
            // placements preserved.
            updateProject(sourceProject.copy(placements = result.placements), preservePlacements = true)
            solveCompletion = SolveCompletionInfo(
                placedPeriods = result.placements.size,
                totalPeriods = requiredSessions,
                attempts = result.attempts,
                cancelled = result.cancelled,
                timedOut = result.timedOut,
                timeLimitMinutes = (mode.maxDurationMillis / 60_000L).toInt(),
                diagnostics = result.diagnostics,
                optimization = true,
                optimizationProfile = profile,
                optimizationMode = mode,
                optimizationStopReason = result.optimizationStopReason,
                qualityBefore = beforePenalty,
                qualityAfter = afterPenalty,
                qualityKpisBefore = beforeKpis,
                qualityKpisAfter = afterKpis,
                elapsedMillis = ((System.nanoTime() - startedAt) / 1_000_000L).coerceAtLeast(0L),
            )
            statusMessage = when {
                result.cancelled -> "Đã dừng tối ưu và giữ phương án tốt nhất: điểm phạt $beforePenalty → $afterPenalty."
                result.timedOut -> "Đã hết ${mode.maxDurationMillis / 60_000L} phút tối ưu; giữ phương án tốt nhất: điểm phạt $beforePenalty → $afterPenalty."
                result.optimizationStopReason == OptimizationStopReason.TARGET_REACHED -> "${mode.label} đã đạt yêu cầu và dừng sớm: điểm phạt $beforePenalty → $afterPenalty."
                else -> "${mode.label} đã hội tụ và dừng sớm: điểm phạt $beforePenalty → $afterPenalty."
            }
        }.onFailure { throwable -> statusMessage = "Không thể tối ưu TKB: ${throwable.message}" }
        isSolving = false
        optimizationInProgress = false
        isStoppingSolver = false
        stopSolvingRequested = false
        solverProgress = null
    }

    fun stopSolving() {
        // Only requests a stop: the solver polls stopSolvingRequested through shouldCancel and
        // returns its best result. A second request while already stopping is ignored.
        if (!isSolving || isStoppingSolver) return
        stopSolvingRequested = true
        isStoppingSolver = true
        statusMessage = "Đang dừng an toàn và giữ phương án tốt nhất..."
    }

    fun dismissSolveCompletion() {
        solveCompletion = null
    }

    // A placement counts as fixed when a fixed entry has the same assignment, day, session and
    // period. The placement id itself is not stored in fixed entries.
    fun isPlacementFixed(placementId: String): Boolean {
        val placement = project.placements.find { it.id == placementId } ?: return false
        return project.fixedPlacements.any {
            it.assignmentId == placement.assignmentId &&
            it.dayOfWeek == placement.dayOfWeek &&
            it.session == placement.session &&
            it.period == placement.period
        }
    }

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
        val placement = project.placements.firstOrNull { it.id == placementId } ?: return
        val combinedGroup = project.combinedGroupForAssignment(placement.assignmentId)
        val groupedAssignmentIds = if (combinedGroup == null) {
            setOf(placement.assignmentId)
        } else {
            val groupIds = combinedGroup.assignmentIds.toSet()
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
                fixedPlacementNotice = 
                    "Không thể khóa nhóm môn học ghép vì các lớp trong nhóm hiện chưa cùng một vị trí. Hãy xếp/điều chỉnh nhóm về cùng ô rồi thử lại."
                
                return
            }
            groupIds
        }

        // Fixed entries of the grouped assignments at this exact cell. If any exist, the toggle
        // unlocks all of them; otherwise it locks every grouped assignment here.
        val existing = project.fixedPlacements.filter {
            it.assignmentId in groupedAssignmentIds &&
                it.dayOfWeek == placement.dayOfWeek &&
                it.session == placement.session &&
                it.period == placement.period
        }
        val updatedFixed = if (existing.isNotEmpty()) {
            project.fixedPlacements - existing.toSet()
        } else {
            project.fixedPlacements + groupedAssignmentIds.map {
                FixedLessonPlacement(
                    assignmentId = it,
                    dayOfWeek = placement.dayOfWeek,
                    session = placement.session,
                    period = placement.period
                )
            }
        }
        // Placements are preserved; fixedPlacements is not a structural field anyway.
        updateProject(project.copy(fixedPlacements = updatedFixed), preservePlacements = true)
        statusMessage = 
            when {
                existing.isNotEmpty() && combinedGroup != null ->
                    "Đã bỏ khóa toàn bộ nhóm môn học ghép tại vị trí này."
                existing.isNotEmpty() ->
                    "Đã bỏ cố định tiết. Lần xếp lại tiếp theo bộ xếp có thể di chuyển tiết này."
                combinedGroup != null ->
                    "Đã khóa toàn bộ nhóm môn học ghép (${groupedAssignmentIds.size} lớp) tại vị trí hiện tại."
                else ->
                    "Đã cố định tiết tại vị trí hiện tại. Bộ xếp sẽ giữ nguyên khi xếp lại."
            }
        
    }

    fun dismissFixedPlacementNotice() {
        fixedPlacementNotice = null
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
            // runCatching is inline, so return false here leaves deletePlacementToUnplaced itself
            // rather than only the lambda.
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
            // Any locked member of the occurrence blocks the whole removal, so a combined lesson
            // is never split by a delete.
            val fixedBlocked = affectedPlacements.firstOrNull { isPlacementFixed(it.id) }
            if (fixedBlocked != null) {
                fixedPlacementNotice = 
                    if (group != null) {
                        "Không thể xóa tiết học chung đang khóa. Hãy bỏ khóa nhóm tiết này trước rồi nhấn Delete lại."
                    } else {
                        "Không thể xóa tiết đang khóa. Hãy bỏ khóa tiết này trước rồi nhấn Delete lại."
                    }
                
                return false
            }
            if (affectedPlacements.isEmpty()) return false

            // Undo is recorded and a backup taken before the placements are removed. The removal
            // keeps all other placements.
            rememberScheduleEdit()
            store.createAutomaticBackup(project, "before-delete-placement")
            val affectedIds = affectedPlacements.mapTo(mutableSetOf()) { it.id }
            val updated = project.copy(placements = project.placements.filterNot { it.id in affectedIds })
            updateProject(updated, preservePlacements = true)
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
            statusMessage = message
            true
        }.getOrElse { error ->
            statusMessage = "Không thể xóa tiết khỏi thời khóa biểu: ${error.message}"
            false
        }
    }

    fun markPlacementAsClassBreak(placementId: String): Boolean {
        return runCatching {
            // Removes the lesson occurrence (all classes of a combined group at this cell) and
            // turns its cell into a class unavailable slot for each affected class. The slot keeps
            // the solver from placing there again.
            val placement = project.placements.firstOrNull { it.id == placementId } ?: return false
            val combinedGroup = project.combinedGroupForAssignment(placement.assignmentId)
            val occurrenceAssignmentIds = combinedGroup?.assignmentIds?.toSet() ?: setOf(placement.assignmentId)
            val occurrencePlacements = project.placements.filter {
                it.assignmentId in occurrenceAssignmentIds &&
                    it.dayOfWeek == placement.dayOfWeek &&
                    it.session == placement.session &&
                    it.period == placement.period
            }
            if (occurrencePlacements.any { isPlacementFixed(it.id) }) {
                fixedPlacementNotice = 
                    if (combinedGroup != null) {
                        "Không thể cho nghỉ tiết học chung đang khóa. Hãy bỏ khóa nhóm tiết này trước rồi thử lại."
                    } else {
                        "Không thể cho nghỉ tiết đang khóa. Hãy bỏ khóa tiết này trước rồi thử lại."
                    }
                return false
            }
            if (occurrencePlacements.isEmpty()) return false

            rememberScheduleEdit()
            store.createAutomaticBackup(project, "before-mark-class-break")

            // Placements whose assignment no longer exists are skipped, so they add no unavailable
            // slot.
            val unavailableKeys = occurrencePlacements.mapNotNull { occurrence ->
                project.assignments.firstOrNull { it.id == occurrence.assignmentId }?.let { assignment ->
                    Triple(assignment.classId, occurrence.dayOfWeek, occurrence.session to occurrence.period)
                }
            }
            val addedUnavailableSlots = unavailableKeys.map { (classId, day, slot) ->
                ClassUnavailableSlot(
                    classId = classId,
                    dayOfWeek = day,
                    session = slot.first,
                    period = slot.second,
                )
            }
            // An existing identical class slot is replaced, so marking the same cell twice does
            // not create duplicates.
            val retainedUnavailableSlots = project.classUnavailableSlots.filterNot { old ->
                addedUnavailableSlots.any {
                    it.classId == old.classId && it.dayOfWeek == old.dayOfWeek &&
                        it.session == old.session && it.period == old.period
                }
            }
            val occurrenceIds = occurrencePlacements.map { it.id }.toSet()
            // Preserved on purpose: the class slot list is structural, and without this flag
            // updateProject would clear the whole timetable.
            updateProject(
                project.copy(
                    placements = project.placements.filterNot { it.id in occurrenceIds },
                    classUnavailableSlots = retainedUnavailableSlots + addedUnavailableSlots,
                ),
                preservePlacements = true,
            )
            val subjectLabel = project.assignments.firstOrNull { it.id == placement.assignmentId }
                ?.let { assignment -> project.subjects.firstOrNull { it.id == assignment.subjectId } }
                ?.code
                .orEmpty()
                .ifBlank { "tiết học" }
            statusMessage = buildString {
                append("Đã cho nghỉ ")
                append(subjectLabel)
                append(" tại ")
                append(slotLabel(TimetableSlot(placement.dayOfWeek, placement.session, placement.period)))
                append("; tiết đã chuyển về Chưa xếp. TKB hiện tại được giữ nguyên, không tự xếp lại. Bấm Xếp TKB khi muốn xếp lại. Có thể Ctrl+Z để hoàn tác.")
            }
            true
        }.getOrElse { error ->
            statusMessage = "Không thể cho nghỉ tiết: ${error.message}"
            false
        }
    }

    // The three preview and suggestion methods only ask the editor and never change the project.
    fun previewManualMove(sourcePlacementId: String, target: TimetableSlot): ManualMovePreview =
        timetableEditor.previewMove(project, sourcePlacementId, target)

    fun previewUnplacedPlacement(assignmentId: String, target: TimetableSlot): ManualInsertPreview =
        timetableEditor.previewInsert(project, assignmentId, target)

    fun suggestUnplacedPlacements(assignmentId: String, limit: Int = 5): List<PlacementSuggestion> =
        timetableEditor.suggestInsertions(project, assignmentId, limit)

    // Inserts one lesson of a subject at a single cell for several classes. Classes whose
    // assignment is already complete are skipped before the editor is called; the editor may skip
    // others and report why.
    fun bulkInsertSubjectAtSlot(subjectId: String, classIds: List<String>, target: TimetableSlot): Boolean {
        return runCatching {
            // Assignments of this subject in the chosen classes that still have lessons left to place
            val selectedAssignments = project.assignments.filter { assignment ->
                assignment.subjectId == subjectId &&
                    assignment.classId in classIds &&
                    project.placements.count { it.assignmentId == assignment.id } < assignment.periodsPerWeek
            }
            if (selectedAssignments.isEmpty()) {
                val code = project.subjects.firstOrNull { it.id == subjectId }?.code ?: "được chọn"
                throw IllegalArgumentException("Không còn PCGD $code nào chưa xếp.")
            }
            val assignmentIds = selectedAssignments.map { it.id }
            val result = timetableEditor.applyBulkInsert(project, assignmentIds, target)
            if (result.insertedAssignmentIds.isEmpty()) {
                throw IllegalArgumentException(result.skippedMessages.firstOrNull() ?: "Không chèn được tiết nào vào vị trí đã chọn.")
            }
            rememberScheduleEdit()
            store.createAutomaticBackup(project, "before-bulk-insert")
            // The result is rejected if the new placements break campus or travel rules.
            result.project.campusPlacementErrors(result.project.placements).takeIf { it.isNotEmpty() }?.let {
                throw IllegalArgumentException("Phương án hàng loạt vi phạm quy tắc cơ sở hoặc thời gian di chuyển.")
            }
            updateProject(result.project, preservePlacements = true)
            statusMessage = buildString {
                append("Đã thêm ")
                append(project.subjects.firstOrNull { it.id == subjectId }?.code ?: "môn đã chọn")
                append(" cho ${result.insertedAssignmentIds.size}/${assignmentIds.size} lớp tại ${slotLabel(target)}.")
                if (result.relocationCount > 0) append(" Đã điều chỉnh ${result.relocationCount} tiết liên quan.")
                if (result.skippedMessages.isNotEmpty()) {
                    append(" Bỏ qua ${result.skippedMessages.size} lớp: ")
                    append(result.skippedMessages.take(3).joinToString("; "))
                    if (result.skippedMessages.size > 3) append("; …")
                }
            }
        }.onFailure {
            statusMessage = "Không thể thêm hàng loạt: ${it.message}"
        }.isSuccess
    }

    // Applies a previewed move, swap or chain move. Invalid previews and campus violations throw
    // before any backup, undo entry or write happens.
    fun applyManualMove(preview: ManualMovePreview): Boolean {
        return runCatching {
            if (!preview.canApply) {
                throw IllegalArgumentException(preview.errors.firstOrNull() ?: "Phương án đổi tiết chưa hợp lệ.")
            }
            val updated = timetableEditor.apply(project, preview)
            updated.campusPlacementErrors(updated.placements).takeIf { it.isNotEmpty() }?.let {
                throw IllegalArgumentException("Thao tác vi phạm cơ sở hoặc thời gian di chuyển.")
            }
            store.createAutomaticBackup(project, "before-manual-move")
            rememberScheduleEdit()
            updateProject(updated, preservePlacements = true)
            val constraintSuffix = if (preview.constraintChanges.isEmpty) "" else " và cập nhật ${preview.constraintChanges.messages.size} điều kiện"
            val ejectedSuffix = if (preview.ejectedPlacementIds.isEmpty()) "" else " và tạm đưa ${preview.ejectedPlacementIds.size} tiết về Chưa xếp để giữ ràng buộc"
            statusMessage = if (preview.isChain) {
                "Đã dịch chuyển dây chuyền ${preview.moves.size} tiết$constraintSuffix$ejectedSuffix. Bấm Xếp lại để hoàn thiện."
            } else if (preview.isSwap) {
                "Đã đổi chỗ hai tiết$constraintSuffix$ejectedSuffix. Bấm Xếp lại để hoàn thiện."
            } else {
                "Đã chuyển tiết sang vị trí mới$constraintSuffix$ejectedSuffix. Bấm Xếp lại để hoàn thiện."
            }
        }.onFailure {
            statusMessage = "Không thể đổi tiết: ${it.message}"
        }.isSuccess
    }

    // Applies a previewed insertion of an unplaced lesson, with the same order: validate, then
    // backup, undo and write.
    fun applyUnplacedPlacement(preview: ManualInsertPreview): Boolean {
        return runCatching {
            if (!preview.canApply) throw IllegalArgumentException(preview.errors.firstOrNull() ?: "Vị trí mới chưa hợp lệ.")
            val updated = timetableEditor.applyInsert(project, preview)
            updated.campusPlacementErrors(updated.placements).takeIf { it.isNotEmpty() }?.let {
                throw IllegalArgumentException("Thao tác vi phạm cơ sở hoặc thời gian di chuyển.")
            }
            store.createAutomaticBackup(project, "before-place-unplaced-lesson")
            rememberScheduleEdit()
            updateProject(updated, preservePlacements = true)
            val constraintSuffix = if (preview.constraintChanges.isEmpty) "" else " và cập nhật ${preview.constraintChanges.messages.size} điều kiện"
            val relocationSuffix = if (preview.relocationMoves.isEmpty()) "" else " sau khi điều chỉnh ${preview.relocationMoves.size} tiết liên quan"
            statusMessage = "Đã đưa tiết chưa xếp vào ${slotLabel(preview.target)}$relocationSuffix$constraintSuffix."
        }.onFailure {
            statusMessage = "Không thể chèn tiết chưa xếp: ${it.message}"
        }.isSuccess
    }

    // The single write path for most edits. Structural changes clear placements unless
    // preservePlacements is true, then the project is normalized, touched, autosaved and
    // rechecked. Callers set their own status after this call, because it replaces statusMessage
    // with the autosave time.
    private fun updateProject(updated: SchoolProject, preservePlacements: Boolean = false) {
        // Lists compare by content and order, so reordering a catalog counts as a change.
        // Placements, fixed placements, preferCampusConsolidation and other school fields are not
        // listed, so changing only those keeps placements.
        val structureChanged = project.school.schoolType != updated.school.schoolType
            || project.school.multipleCampuses != updated.school.multipleCampuses
            || project.campuses != updated.campuses
            || project.campusTravelRules != updated.campusTravelRules
            || project.classes != updated.classes
            || project.teachers != updated.teachers
            || project.subjects != updated.subjects
            || project.subjectSessionRules != updated.subjectSessionRules
            || project.shiftSplitEnabled != updated.shiftSplitEnabled
            || project.shiftSplitGroups != updated.shiftSplitGroups
            || project.subjectClassRules != updated.subjectClassRules
            || project.subjectConsecutiveRules != updated.subjectConsecutiveRules
            || project.subjectUnavailableSlots != updated.subjectUnavailableSlots
            || project.teacherLoadRules != updated.teacherLoadRules
            || project.subjectGroups != updated.subjectGroups
            || project.subjectGroupRules != updated.subjectGroupRules
            || project.rooms != updated.rooms
            || project.assignments != updated.assignments
            || project.combinedLessonGroups != updated.combinedLessonGroups
            || project.schedule != updated.schedule
            || project.teacherUnavailableSlots != updated.teacherUnavailableSlots
            || project.classUnavailableSlots != updated.classUnavailableSlots
            || project.roomUnavailableSlots != updated.roomUnavailableSlots
        val assignmentIds = updated.assignments.map { it.id }.toHashSet()
        // Blank room ids become null, so "" and null mean the same unassigned room everywhere.
        val normalizedAssignments = updated.assignments.map { assignment ->
            assignment.copy(roomId = assignment.roomId?.takeIf { it.isNotBlank() })
        }
        val aliasUpdated = updated.withTeacherShortNames()
        // Fixed placements are kept only for assignments that still exist. Deleting assignment X
        // therefore drops X's fixed entries with no separate cleanup.
        val sanitizedFixed = updated.fixedPlacements.filter { it.assignmentId in assignmentIds }
        val intermediate = aliasUpdated.copy(
            assignments = normalizedAssignments,
            fixedPlacements = sanitizedFixed,
        )
        // For example, sortClasses (structural, not preserved) clears the timetable, while
        // updateClass (preserved) keeps it.
        project = if (!preservePlacements && structureChanged) {
            // Structural changes clear placements unless they are to be preserved.
            intermediate.copy(placements = emptyList()).touch()
        } else {
            intermediate.touch()
        }
        unplacedLessons = calculateUnplaced(project)
        store.saveAutosave(project)
        statusMessage = "Đã tự động lưu lúc ${LocalTime.now().withNano(0)}."
        // Runs last, so a warning replaces the autosave message; a caller's later message replaces
        // it again.
        refreshPlacementIntegrityWarning()
    }

    // Runs an export block and reports success with the file name or failure with the error
    // message. Exceptions do not reach the caller.
    private fun exportExcel(label: String, destination: Path, block: () -> Unit) {
        runCatching { block() }
            .onSuccess { statusMessage = "Đã lưu $label: ${destination.fileName}" }
            .onFailure { statusMessage = "Không thể lưu $label: ${it.message}" }
    }

    // A teacher slot is relevant only if its teacher is among the assignment's teachers.
    private fun slotMatchesAssignment(assignment: TeachingAssignment, slot: TeacherUnavailableSlot): Boolean =
        slot.teacherId in assignment.teacherIds

    // True when the slot costs the assignment a real place: the week has it, the session rule
    // allows it, and neither the class nor the subject is blocked there anyway.
    private fun slotBlocksAssignment(sessionRule: SubjectSessionRule, controller: AppController, assignment: TeachingAssignment, slot: TeacherUnavailableSlot): Boolean {
        val source = controller.project
        val sessionAllowed = when (sessionRule.mode) {
            SubjectSessionMode.MORNING_ONLY -> slot.session == Session.MORNING
            SubjectSessionMode.AFTERNOON_ONLY -> slot.session == Session.AFTERNOON
            SubjectSessionMode.BOTH -> true
            // FIXED allows a session only when the rule gives it a positive period count. With 1
            // morning and 2 afternoon periods, both sessions count.
            SubjectSessionMode.FIXED -> if (slot.session == Session.MORNING) sessionRule.morningPeriods > 0 else sessionRule.afternoonPeriods > 0
        }
        return sessionAllowed && source.schedule.allowsSlot(slot.dayOfWeek, slot.session, slot.period) &&
            source.classUnavailableSlots.none { it.classId == assignment.classId && it.dayOfWeek == slot.dayOfWeek && it.session == slot.session && it.period == slot.period } &&
            !source.subjectUnavailableAt(assignment, slot.dayOfWeek, slot.session, slot.period)
    }

    private fun calculateUnplaced(source: SchoolProject): List<UnplacedLesson> {
        // Counts placements per assignment id in one pass over the placements.
        val placedByAssignment = CalculateUnplacedGrouping(source.placements).eachCount()
        return source.assignments.mapNotNull { assignment ->
            val remaining = assignment.periodsPerWeek - (placedByAssignment[assignment.id] ?: 0)
            if (remaining > 0) UnplacedLesson(assignment, remaining) else null
        }
    }

    private fun refreshPlacementIntegrityWarning() {
        // Checked against the current project's own placements. Only a non-empty result writes
        // statusMessage, and only the first issue is shown.
        placementIntegrityWarning = solver.validatePlacementIntegrity(project, project.placements)
        if (placementIntegrityWarning.isNotEmpty()) {
            statusMessage =
                "CẢNH BÁO TOÀN VẸN TKB: ${placementIntegrityWarning.first().detail} " +
                    "Không được xác nhận 100% hoặc lưu kết quả mới cho đến khi xử lý."
        }
    }

    private fun pruneCombinedGroups(
        groups: List<CombinedLessonGroup>,
        validAssignmentIds: Set<String>,
    ): List<CombinedLessonGroup> {
        // Keeps only group members that still exist, de-duplicated, and drops groups left with
        // fewer than two. [a,b,c] without b becomes [a,c], and [a,b] without b is dropped.
        return groups.mapNotNull { group ->
            val remainingIds = group.assignmentIds
                .filter { it in validAssignmentIds }
                .distinct()
            if (remainingIds.size < 2) null else group.copy(assignmentIds = remainingIds)
        }
    }

    // Compares codes by naturalCodeKey so digit runs sort by value. "9A1" comes before "10A2"
    // because their keys are "00000009A1" and "00000010A2".
    private fun <T> naturalCodeComparator(selector: (T) -> String): Comparator<T> =
        Comparator { left, right ->
            naturalCodeKey(selector(left)).compareTo(naturalCodeKey(selector(right)))
        }

    // Zero-pads digit runs so codes sort numerically.
    private fun naturalCodeKey(value: String): String =
        value.uppercase()
            .replace(Regex("""\d+""")) { it.value.padStart(8, '0') }
}
