package com.evvilor.tuantkb

import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.data.TimetableHistoryEntry
import com.evvilor.tuantkb.domain.ExcelTimetableExportOption
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.withTeacherShortNames
import com.evvilor.tuantkb.excel.ExcelExporter
import com.evvilor.tuantkb.excel.SolveDiagnosticExportRow
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppController {
    private val store = ProjectStore.default()
    private val excelExporter = ExcelExporter()

    fun exportAssignments(destination: Path) {
        exportExcel("PCGD hiện tại", destination) {
            excelExporter.exportAssignments(getProject(), destination)
        }
    }

    fun exportSolveDiagnostics(completion: SolveCompletionInfo, destination: Path) {
        exportExcel("chẩn đoán xếp TKB", destination) {
            val options = bottleneckReliefOptions(completion)
            // Produces one row per cause, so a diagnostic with three causes yields three rows.
            val rows = completion.diagnostics.flatMap { diagnostic ->
                diagnostic.causes.map { cause ->
                    val option = options.firstOrNull { option ->
                        option.assignmentId == diagnostic.assignmentId && option.causeKey == cause.key
                    }
                    val quantifiedSuggestion = diagnostic.suggestions.firstOrNull()
                    SolveDiagnosticExportRow(
                        subjectCode = diagnostic.subjectCode,
                        teacherName = diagnostic.teacherNames,
                        className = diagnostic.classCode,
                        remainingPeriods = diagnostic.remainingPeriods,
                        reason = cause.label,
                        evidence = cause.blockedSlots,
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
                        followUpAction = when {
                            // The `== true` check also treats a missing option as not
                            // auto-applicable.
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

    fun exportBackup(destination: Path): Boolean {
        // Failures are caught and reported through the status message instead of propagating.
        return runCatching {
            store.exportBackup(getProject(), destination)
            setStatusMessage("Đã tạo bản sao lưu: ${destination.fileName}")
            true
        }.getOrElse {
            setStatusMessage("Không thể tạo bản sao lưu: ${it.message}")
            false
        }
    }

    suspend fun exportSelectedExcel(destination: Path, option: ExcelTimetableExportOption, openAfterExport: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            runCatching {
                excelExporter.exportTeacherRange(getProject(), option.teacherIds, option.includesBlankSignatureRows, destination, option.scope)
            }.onSuccess {
                setStatusMessage(
                    buildString {
                        append("Đã xuất ")
                        append(if (option.scope == ExcelTimetableScope.TEACHERS_ONLY) "TKB giáo viên" else "excel TKBGV cũ")
                        append(": ")
                        append(destination.fileName)
                        append(".")
                    }
                )
            }.isSuccess
        }

    fun restoreBackup(source: Path): Boolean {
        return runCatching {
            // A null result aborts here, before the automatic backup or any state change, so an
            // invalid package leaves the project untouched.
            val restored = store.restoreBackup(source) ?: error("Gói backup không hợp lệ")
            // Back up the current project before it is overwritten, so the restore itself can be
            // reverted from backups.
            store.createAutomaticBackup(getProject(), "before-restore")
            setProject(restored.withTeacherShortNames().touch())
            setUnplacedLessons(calculateUnplaced(getProject()))
            store.saveAutosave(getProject())
            setImportIssues(emptyList())
            // Undo and redo states belong to the replaced project and must not be reapplied to the
            // restored one.
            scheduleUndo.clear()
            scheduleRedo.clear()
            setAppliedBottleneckReliefIds(emptySet())
            refreshTimetableHistory()
            setStatusMessage("Đã khôi phục dữ liệu từ ${source.fileName}.")
            true
        }.getOrElse {
            setStatusMessage("Không thể khôi phục: ${it.message}")
            false
        }
    }

    fun newProject() {
        // The old project is backed up before being replaced with an empty one.
        store.createAutomaticBackup(getProject(), "before-new-project")
        setProject(SchoolProject())
        setExportCampusIds(emptySet())
        setExportEachCampus(false)
        setUnplacedLessons(emptyList())
        setImportIssues(emptyList())
        scheduleUndo.clear()
        scheduleRedo.clear()
        setAppliedBottleneckReliefIds(emptySet())
        store.saveAutosave(getProject())
        refreshTimetableHistory()
        setStatusMessage("Đã tạo dự án mới; dữ liệu cũ đã được backup.")
    }

    fun clearImportReport() { setImportIssues(emptyList()) }

    private val scheduleUndo = ArrayDeque<SchoolProject>()
    private val scheduleRedo = ArrayDeque<SchoolProject>()

    // Keeps at most the last 100 schedule states for undo.
    private fun rememberScheduleEdit() {
        scheduleUndo.addLast(getProject())
        // Drops the oldest states first.
        while (scheduleUndo.size > 100) scheduleUndo.removeFirst()
        // A new edit starts a new branch, so redo states from undone edits are discarded.
        scheduleRedo.clear()
    }

    fun undoScheduleEdit() {
        val previous = scheduleUndo.removeLastOrNull() ?: return
        // The current state moves to the redo stack before being replaced. An empty undo stack
        // returns early with no status change.
        scheduleRedo.addLast(getProject())
        setProject(previous.touch())
        setUnplacedLessons(calculateUnplaced(getProject()))
        store.saveAutosave(getProject())
        refreshPlacementIntegrityWarning()
        setStatusMessage("Đã hoàn tác thao tác đổi tiết gần nhất.")
    }

    fun redoScheduleEdit() {
        val next = scheduleRedo.removeLastOrNull() ?: return
        scheduleUndo.addLast(getProject())
        setProject(next.touch())
        setUnplacedLessons(calculateUnplaced(getProject()))
        store.saveAutosave(getProject())
        refreshPlacementIntegrityWarning()
        setStatusMessage("Đã làm lại thao tác đổi tiết.")
    }

    fun restoreTimetableSnapshot(entry: TimetableHistoryEntry) {
        val saved = store.loadTimetableSnapshot(entry) ?: run {
            setStatusMessage("Không thể mở bản TKB đã lưu.")
            return
        }
        val validAssignmentIds = getProject().assignments.mapTo(HashSet()) { it.id }
        // Placements whose assignment no longer exists in the current project are dropped silently
        // rather than failing the restore.
        val restoredPlacements = saved.placements.filter { it.assignmentId in validAssignmentIds }
        // Reject the whole snapshot if any kept placement falls outside the current schedule's
        // allowed slots, so nothing is partly applied.
        if (restoredPlacements.any { !getProject().schedule.allowsSlot(it.dayOfWeek, it.session, it.period) }) {
            setStatusMessage("TKB đã lưu có tiết ngoài cấu hình hiện tại. Hãy khôi phục cấu hình tương ứng trước.")
            return
        }
        // Push the current state before replacing placements so this restore can be undone like a
        // manual edit.
        rememberScheduleEdit()
        updateProject(getProject().copy(placements = restoredPlacements), preservePlacements = true)
        setStatusMessage("Đã khôi phục TKB lúc ${entry.savedAt.format(VIETNAMESE_DATE_TIME)}.")
    }

    private fun refreshTimetableHistory() {
        setTimetableHistory(store.listTimetableSnapshots(getProject().id))
    }

}
