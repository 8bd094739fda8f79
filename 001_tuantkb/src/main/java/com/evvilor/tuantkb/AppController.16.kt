package com.evvilor.tuantkb

import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.AssignmentImportResult
import com.evvilor.tuantkb.domain.ImportIssue
import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.withTeacherShortNames
import com.evvilor.tuantkb.excel.AssignmentTemplateLayout
import com.evvilor.tuantkb.excel.ExcelExporter
import com.evvilor.tuantkb.excel.ExcelImporter
import com.evvilor.tuantkb.solver.BasicTimetableSolver
import java.nio.file.Files
import java.nio.file.Path

class AppController {
    private val store: ProjectStore
    private val excelImporter: ExcelImporter
    private val excelExporter: ExcelExporter
    private val solver: BasicTimetableSolver

    private var assignmentImportBaseline: SchoolProject? = null

    private var assignmentImportCandidate: SchoolProject? = null

    fun importAssignments(path: Path) {
        assignmentImportFile = path
        // Snapshot of the project this analysis is based on. Confirmation is refused if the
        // project differs from it by then.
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
            // The comparison ignores order and duplicates. The same three assignments listed in a
            // different order count as unchanged.
            val unchangedAssignments = assignments.toSet() ==
                project.assignments.toSet()
            // Any placement, fixed placement or combined group means an assignment change could
            // invalidate the timetable. In that case the import is blocked instead of merged.
            val hasGeneratedSchedule = project.placements.isNotEmpty() ||
                project.fixedPlacements.isNotEmpty() ||
                project.combinedLessonGroups.isNotEmpty()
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
            // On any error the candidate stays null, so confirmAssignmentImport returns without
            // doing anything.
            if (previewResult.issues.any { it.severity == IssueSeverity.ERROR }) {
                statusMessage =
                    "PCGD có lỗi; xem chi tiết trong kết quả phân tích. Dữ liệu chưa thay đổi."
            } else if (result.assignments.isNotEmpty()) {
                // distinctBy keeps the first occurrence, so an existing record wins over a created
                // one with the same id.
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
                // An empty preview still exists after a failure, so the report export can show the
                // failure message.
                assignmentImportPreview = AssignmentImportResult(
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    emptyList(),
                    issues = importIssues,
                )
                // A failure to write the log is swallowed so the status message below is still
                // set.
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
        val candidate = assignmentImportCandidate ?: return
        // The candidate was built from the baseline, so saving it now would discard any edits made
        // since the analysis.
        if (project != assignmentImportBaseline) {
            cancelAssignmentImport()
            statusMessage = "Dự án đã thay đổi; hãy phân tích file PCGD lại."
            return
        }
        runCatching {
            // Everything that can throw on the candidate runs before the backup and save. A
            // failure here leaves project, backups and autosave untouched.
            val imported = candidate.touch()
            val imported_unplaced = calculateUnplaced(imported)
            val importedWarning = solver.validatePlacementIntegrity(
                imported,
                imported.placements,
            )
            // The backup of the current project is written before the autosave overwrites it with
            // the import.
            store.createAutomaticBackup(project, "before-import-assignments")
            store.saveAutosave(imported)
            // This is called while project still holds the pre-import value.
            rememberScheduleEdit()
            // project is replaced only after both writes succeed.
            project = imported
            unplacedLessons = imported_unplaced
            placementIntegrityWarning = importedWarning
            // This also clears the baseline, so a second confirm is a no-op.
            cancelAssignmentImport()
            statusMessage =
                "Đã nhập ${imported.assignments.size} dòng PCGD; đã sao lưu dữ liệu trước nhập."
        }.onFailure { error ->
            statusMessage =
                "Không thể lưu PCGD: ${error.message}. Dữ liệu chưa thay đổi."
            // The save error goes in front of the analysis issues in the preview. importIssues
            // itself is left as it was.
            assignmentImportPreview =
                assignmentImportPreview?.copy(
                    issues = listOf(
                        ImportIssue(null, statusMessage, IssueSeverity.ERROR),
                    ) + importIssues,
                )
        }
    }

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

    fun exportClassImportErrors(destination: Path) = exportExcel(
        "file lỗi nhập lớp",
        destination,
    ) {
        // Only available after a class import has recorded its source file. Otherwise the export
        // aborts with this message.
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

}
