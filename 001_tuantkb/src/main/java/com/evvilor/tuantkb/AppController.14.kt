package com.evvilor.tuantkb

import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.ImportIssue
import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.timetableName
import com.evvilor.tuantkb.domain.teacherExactKey
import com.evvilor.tuantkb.excel.ExcelImporter
import java.nio.file.Path

class AppController(
    private val store: ProjectStore,
    private val excelImporter: ExcelImporter,
) {
    fun importTeachers(path: Path) {
        runCatching {
            // The backup runs before the file is read, so a failed backup aborts the import
            // through getOrElse and nothing is merged.
            store.createAutomaticBackup(project, "before-import-teachers")
            val result = excelImporter.importTeachers(path)
            val issues = result.issues.toMutableList()
            val merged = project.teachers.toMutableList()
            var added = 0
            var updated = 0
            // A teacher with a known id replaces that record; any clash of code or names with another record is an error.
            result.teachers.forEach { teacher ->
                val existing = merged.indexOfFirst { it.id == teacher.id }
                // For a new id this is null, so every record already in merged counts when
                // checking for clashes.
                val targetId = merged.getOrNull(existing)?.id
                val codeConflict = merged.firstOrNull {
                    // The checks run against merged, which already holds teachers accepted earlier
                    // from this same file, so duplicates within the file are reported too.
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
                    // A matched teacher keeps its position in the list until the final sort.
                    merged[existing] = teacher.copy(id = merged[existing].id)
                    updated++
                } else {
                    merged += teacher
                    added++
                }
            }
            // The import is all-or-nothing: one ERROR, whether from the importer or from a clash,
            // discards merged and leaves the project untouched.
            if (issues.any { it.severity == IssueSeverity.ERROR }) {
                statusMessage = "File giáo viên có lỗi nên chưa thay đổi danh mục hiện tại. Hãy sửa các dòng báo đỏ rồi nhập lại."
            } else if (result.teachers.isNotEmpty()) {
                // Both added and updated records are re-sorted by code in natural order.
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
        // This is incremented outside runCatching, so failed attempts are counted as well.
        classImportAttempt += 1
        runCatching {
            // The path is recorded before the backup and the read, so it is kept even when the
            // import fails.
            lastClassImportPath = path
            store.createAutomaticBackup(project, "before-import-classes")
            val result = excelImporter.importClasses(path, project)
            val issues = result.issues.toMutableList()
            val merged = project.classes.toMutableList()
            var added = 0
            var updated = 0
            // A class with a known id replaces that record; a clash of code or name with another record is an error.
            result.classes.forEach { schoolClass ->
                val existing = merged.indexOfFirst { it.id == schoolClass.id }
                val targetId = merged.getOrNull(existing)?.id
                val codeConflict = merged.firstOrNull {
                    // Class codes and names use the same exact-key comparison as teachers.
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
            // WARNING issues do not block the update; they are only counted in the status message.
            val hasErrors = issues.any { it.severity == IssueSeverity.ERROR }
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

}
