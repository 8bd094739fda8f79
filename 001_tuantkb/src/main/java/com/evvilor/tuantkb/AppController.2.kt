package com.evvilor.tuantkb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.AssignmentImportResult
import com.evvilor.tuantkb.domain.ImportIssue
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.ValidationIssue
import com.evvilor.tuantkb.excel.ExcelExporter
import com.evvilor.tuantkb.excel.ExcelImporter
import com.evvilor.tuantkb.solver.BasicTimetableSolver
import com.evvilor.tuantkb.solver.PlacementIntegrityIssue
import com.evvilor.tuantkb.solver.SolverProgress
import com.evvilor.tuantkb.solver.TimetableEditor
import com.evvilor.tuantkb.solver.UnplacedLesson
import java.nio.file.Path

/**
 * Holds UI-facing state in Compose snapshot state so readers recompose on change. The default
 * arguments allow construction without parameters.
 */
class AppController(
    private val store: ProjectStore = ProjectStore(),
    private val excelImporter: ExcelImporter = ExcelImporter(),
    internal val excelExporter: ExcelExporter = ExcelExporter(),
    private val solver: BasicTimetableSolver = BasicTimetableSolver(),
    private val timetableEditor: TimetableEditor = TimetableEditor(),
) {
    /**
     * Falls back to an empty SchoolProject when no autosave is found.
     */
    var project by mutableStateOf(store.loadAutosave() ?: SchoolProject())
        private set
    var statusMessage by mutableStateOf("Dữ liệu được tự động lưu sau mỗi thay đổi.")
        internal set
    // Cảnh báo toàn vẹn xếp tiết (chỉ đọc). Rỗng = bình thường.
    var placementIntegrityWarning by mutableStateOf<List<PlacementIntegrityIssue>>(emptyList())
        private set
    var assignmentFocusClassId by mutableStateOf<String?>(null)
        private set

    fun showStatus(message: String) {
        statusMessage = message
    }

    fun focusAssignmentClass(classId: String) {
        assignmentFocusClassId = classId
    }
    // Thông báo về ô xếp cố định; null khi không có.
    var fixedPlacementNotice by mutableStateOf<String?>(null)
        private set
    var importIssues by mutableStateOf<List<ImportIssue>>(emptyList())
        private set
    var assignmentImportPreview by mutableStateOf<AssignmentImportResult?>(null)
        private set
    var assignmentImportFile by mutableStateOf<Path?>(null)
        private set
    /**
     * Plain fields rather than Compose state, so changing them does not trigger recomposition.
     */
    private var assignmentImportBaseline: SchoolProject? = null
    private var assignmentImportCandidate: SchoolProject? = null
    var lastClassImportPath by mutableStateOf<Path?>(null)
        private set
    var classImportAttempt by mutableStateOf(0)
        private set

    /**
     * Must stay below the project property, because Kotlin initializes properties in declaration
     * order and this one reads project.
     */
    var unplacedLessons by mutableStateOf<List<UnplacedLesson>>(calculateUnplaced(project))
        private set
    var isSolving by mutableStateOf(false)
        private set
    // Đã yêu cầu dừng giải nhưng lần giải hiện tại có thể chưa thoát.
    var isStoppingSolver by mutableStateOf(false)
        private set
    var optimizationInProgress by mutableStateOf(false)
        private set
    var solverProgress by mutableStateOf<SolverProgress?>(null)
        private set
    var solveCompletion by mutableStateOf<SolveCompletionInfo?>(null)
        private set

    var isApplyingBottleneckRelief by mutableStateOf(false)
        private set
    var isAutoFinishingTail by mutableStateOf(false)
        private set
    /**
     * Kept as private snapshot state behind a read-only getter, so callers can observe changes but
     * never set the flag.
     */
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

    /**
     * Properties from here down are initialized after the init block above, so that block cannot
     * rely on any of them.
     */
    var solveTimeLimitMinutes by mutableStateOf(3)
        private set
    /**
     * Keyed by the id of the project loaded at construction.
     */
    var timetableHistory by mutableStateOf(store.listTimetableSnapshots(project.id))
        private set

    private val scheduleUndo = ArrayDeque<SchoolProject>()
    private val scheduleRedo = ArrayDeque<SchoolProject>()
    private val constraintUndo = ArrayDeque<ConstraintSnapshot>()
    private val constraintRedo = ArrayDeque<ConstraintSnapshot>()

    // Cờ yêu cầu dừng giải (cooperative-cancel).
    @Volatile private var stopSolvingRequested = false

    // Cache kết quả kiểm tra theo project.
    private var validationCacheProject: SchoolProject? = null
    private var validationCache: List<ValidationIssue> = emptyList()

    // Per-request export config.
    private var exportCampusIds by mutableStateOf<Set<String>>(emptySet())
    private var exportEachCampus by mutableStateOf(false)
    private var exportClasses by mutableStateOf(true)
    private var exportTeachers by mutableStateOf(true)
    private var exportRooms by mutableStateOf(true)

}
