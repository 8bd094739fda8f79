package com.evvilor.tuantkb

import androidx.compose.runtime.internal.StabilityInferred
import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.ImportIssue
import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.Room
import com.evvilor.tuantkb.domain.Subject
import com.evvilor.tuantkb.domain.teacherExactKey
import com.evvilor.tuantkb.excel.ExcelImporter
import java.nio.file.Path

/**
 * Applies Excel imports of subjects and rooms to the current project. Each import either applies
 * all accepted rows or changes nothing.
 */
@StabilityInferred(parameters = 0)
class AppController(
    private val store: ProjectStore,
    private val excelImporter: ExcelImporter
) {

    fun importSubjects(path: Path) {
        runCatching {
            // The backup is taken before the file is read, so it exists even when the import then
            // fails or is rejected. If the backup throws, nothing is imported.
            store.createAutomaticBackup(project, "before-import-subjects")
            val result = excelImporter.importSubjects(path)
            val allIssues = result.issues.toMutableList()
            val nextSubjects = project.subjects.toMutableList()
            var added = 0
            var updated = 0
            for (subject in result.subjects) {
                // Rows are matched to existing subjects by id only. Code and name are checked
                // separately below.
                val index = nextSubjects.indexOfFirst { it.id == subject.id }
                val currentId = if (index >= 0) nextSubjects[index].id else null
                // Another subject (not the one being replaced) already uses the same code or name.
                val codeConflict = nextSubjects.firstOrNull { 
                    // nextSubjects already holds the rows accepted earlier in this loop, so two
                    // rows of the same file with one code or name also conflict.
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
                    // A conflicting row is skipped but counts as an error, so the whole file is
                    // rejected below.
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
            // Any error, from the importer or from a conflict, blocks the update. Warnings do not.
            // In that case added and updated are counted but never shown.
            val hasErrors = allIssues.any { it.severity == IssueSeverity.ERROR }
            if (!hasErrors && result.subjects.isNotEmpty()) {
                updateProject(
                    project.copy(
                        subjects = nextSubjects.sortedWith(naturalCodeComparator<Subject> { it.code })
                    )
                )
            }
            // Issues from earlier imports are replaced, not appended.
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
            // An exception from the backup, the reading or the update leaves a single error issue
            // holding its message.
            statusMessage = "Import môn học thất bại."
        }
    }

    /**
     * Same rules as importSubjects, except the importer also receives the current project and no
     * warning count is reported.
     */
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

}
