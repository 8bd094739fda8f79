/*
 * Reads Excel workbooks with Apache POI and turns their rows into teachers, classes, subjects,
 * rooms and teaching assignments, each returned with issues graded INFO, WARNING or ERROR and
 * mostly tied to a row number. Every import picks a sheet whose first rows hold a recognised
 * header, maps normalised header text to column indexes, then walks the rows below, skipping blank
 * rows and rejecting in-file duplicates tracked in per-call sets. importAssignments resolves its
 * class, subject, teacher and room references against working copies of a project's catalogs and
 * can create missing entries on the fly. Shared helpers cover header detection, normalisation,
 * cell reading, campus resolution and catalog lookup.
 */
package com.evvilor.tuantkb.excel

import com.evvilor.tuantkb.domain.AssignmentImportResult
import com.evvilor.tuantkb.domain.Campus
import com.evvilor.tuantkb.domain.ClassImportResult
import com.evvilor.tuantkb.domain.DEFAULT_CAMPUS_ID
import com.evvilor.tuantkb.domain.ImportIssue
import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.Room
import com.evvilor.tuantkb.domain.RoomImportResult
import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.SchoolInfo
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.SchoolType
import com.evvilor.tuantkb.domain.Subject
import com.evvilor.tuantkb.domain.SubjectImportResult
import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.TeacherImportResult
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.timetableName
import com.evvilor.tuantkb.domain.isSyntheticTeacherCode
import com.evvilor.tuantkb.domain.suggestedTeacherShortName
import com.evvilor.tuantkb.domain.teacherExactKey
import com.evvilor.tuantkb.domain.teacherReferenceKey
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.FormulaEvaluator
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.WorkbookFactory
import java.nio.file.Files
import java.nio.file.Path
import java.text.Normalizer

/**
 * Keeps no per-import state beyond the shared DataFormatter and separator regex, so each import
 * method builds its own issue list and seen-sets and one instance can run several imports in turn.
 */
class ExcelImporter {
    /**
     * Renders a cell as display text; header text and most data cells go through it, so values
     * come back as the spreadsheet would show them rather than as raw numbers.
     */
    private val formatter = DataFormatter()
    // Splits a teacher reference "An – Nguyễn Văn An" or "An | Nguyễn Văn An" into short and full name.
    private val teacherReferenceSeparator = Regex("\\s*[–|]\\s*")

    /**
     * Issue row numbers are the zero-based POI row index plus one, which matches the numbering a
     * spreadsheet shows. A missing header yields a single ERROR and no teachers; otherwise every
     * data row either adds a teacher, adds an issue, or is skipped silently because it is absent
     * or blank.
     */
    fun importTeachers(path: Path): TeacherImportResult {
        val issues = mutableListOf<ImportIssue>()
        val teachers = mutableListOf<Teacher>()
        // Both the stream and the workbook are closed by use, including on the early return from
        // inside the lambda below.
        Files.newInputStream(path).use { stream ->
            WorkbookFactory.create(stream).use { workbook ->
                val sheet = workbook.firstNotNullOfOrNull { sheet ->
                    sheet.takeIf { findTeacherHeaderRow(it) != null }
                } ?: return TeacherImportResult(
                    teachers = emptyList(),
                    issues = listOf(ImportIssue(null, "Không tìm thấy cột Họ và tên (hoặc Họ đệm + Tên).", IssueSeverity.ERROR))
                )
                // Cannot be null here because the sheet was chosen with the same predicate.
                val headerRow = findTeacherHeaderRow(sheet)!!
                val headers = headerMap(headerRow)
                // A single full-name column is preferred; when there is none, the full name is
                // built from a family-name column and a given-name column.
                val fullNameIndex = indexOfAny(headers, "hovaten", "hoten", "hotengiaovien", "tengiaovien")
                val legacyFamilyIndex = indexOfAny(headers, "hodem", "ho")
                // The 'ten' key plays two roles: without a full-name column it is the given-name
                // half of the legacy two-column layout, and with one it becomes the short-name
                // fallback on the next statement, so it is never read as both in one file.
                val legacyGivenIndex = if (fullNameIndex != null) null else indexOfAny(headers, "ten")
                val shortNameIndex = indexOfAny(headers, "tentkb", "tenviettat", "tenngan", "tenhienthi")
                    ?: if (fullNameIndex != null) indexOfAny(headers, "ten") else null
                // These sets compare teacherExactKey keys (the internal ID raw), so duplicates are
                // caught only within this file, not against teachers already in a project.
                val seenCodes = mutableSetOf<String>()
                val seenShortNames = mutableSetOf<String>()
                val seenFullNames = mutableSetOf<String>()
                val seenInternalIds = mutableSetOf<String>()
                for (rowIndex in headerRow.rowNum + 1..sheet.lastRowNum) {
                    // Rows POI holds no record for are skipped without an issue.
                    val row = sheet.getRow(rowIndex) ?: continue
                    val fullName = if (fullNameIndex != null) {
                        cell(row, fullNameIndex)
                    } else {
                        // Blank parts are dropped before joining so a missing family name leaves
                        // no stray space; e.g. family 'Nguyễn Văn' and given 'An' give 'Nguyễn Văn
                        // An'.
                        listOf(cell(row, legacyFamilyIndex), cell(row, legacyGivenIndex))
                            .filter { it.isNotBlank() }
                            .joinToString(" ")
                            .trim()
                    }
                    val explicitShortName = cell(row, shortNameIndex)
                    // A null index from indexOfAny makes cell return an empty string, so absent
                    // optional columns simply read as blank.
                    val originalCode = cell(row, indexOfAny(headers, "magv", "magiaovien", "ma"))
                    val secondaryCode = cell(row, indexOfAny(headers, "magv2", "magiaovien2", "maphu"))
                    val internalId = cell(row, indexOfAny(headers, "idnoibo", "idgiaovien", "internalid"))
                    // The internal-ID duplicate test runs before every other check, so a copied
                    // row is rejected even if the rest of it would be valid.
                    if (internalId.isNotBlank() && !seenInternalIds.add(internalId)) {
                        issues += ImportIssue(
                            rowIndex + 1,
                            "Trùng ID nội bộ trong file; có thể bạn đã sao chép nguyên một dòng cũ. Dòng này đã được bỏ qua.",
                            IssueSeverity.ERROR
                        )
                        continue
                    }
                    // A row with no full name, short name or code counts as empty and is skipped
                    // without an issue; a row holding only a short name or code still reaches the
                    // missing-name error.
                    if (fullName.isBlank() && explicitShortName.isBlank() && originalCode.isBlank()) continue
                    if (fullName.isBlank()) {
                        issues += ImportIssue(rowIndex + 1, "Thiếu họ và tên giáo viên.", IssueSeverity.ERROR)
                        continue
                    }
                    // Full names are compared by exact key, so two teachers with the same name
                    // must be told apart in the file itself.
                    val fullNameKey = teacherExactKey(fullName)
                    if (!seenFullNames.add(fullNameKey)) {
                        issues += ImportIssue(
                            rowIndex + 1,
                            "Trùng họ và tên giáo viên '$fullName' trong file. Hãy thêm số hoặc ký hiệu để phân biệt.",
                            IssueSeverity.ERROR
                        )
                        continue
                    }
                    // Short-name precedence: the explicit column, then the original code unless
                    // isSyntheticTeacherCode flags it, then a name suggested from the full name.
                    var shortName = explicitShortName
                    if (shortName.isBlank()) {
                        shortName = if (originalCode.isNotBlank() && !isSyntheticTeacherCode(originalCode)) {
                            originalCode
                        } else {
                            suggestedTeacherShortName(fullName)
                        }
                        // Templates without a short-name column: make a clashing derived name
                        // unique with a number suffix.
                        val canPreserveLegacyDerivedName =
                            shortNameIndex == null && shortName.isNotBlank() && teacherExactKey(shortName) in seenShortNames
                        if (canPreserveLegacyDerivedName) {
                            val base = shortName
                            // Suffixes start at 2 and climb until the key is free; e.g. with 'An'
                            // and 'An2' already seen, the third derived 'An' becomes 'An3'.
                            var suffix = 2
                            while (teacherExactKey(shortName) in seenShortNames) {
                                shortName = base + suffix
                                suffix++
                            }
                            issues += ImportIssue(
                                rowIndex + 1,
                                "Mẫu GV kiểu cũ có Tên trùng; đã đổi tự động thành '$shortName' để giữ tương thích.",
                                IssueSeverity.INFO
                            )
                        } else {
                            val source = if (originalCode.isNotBlank() && !isSyntheticTeacherCode(originalCode)) {
                                "mã GV"
                            } else {
                                "họ và tên"
                            }
                            issues += ImportIssue(
                                rowIndex + 1,
                                "Thiếu Tên; đã tự lấy '$shortName' từ $source.",
                                IssueSeverity.INFO
                            )
                        }
                    }
                    // The suggested name may come back blank, so the derived name is checked again
                    // before the row can be used.
                    if (shortName.isBlank()) {
                        issues += ImportIssue(rowIndex + 1, "Không tạo được Tên giáo viên từ '$fullName'.", IssueSeverity.ERROR)
                        continue
                    }
                    var code = originalCode
                    // A blank code falls back to the short name, so for such rows the code and
                    // short name are the same text.
                    if (code.isBlank()) {
                        code = shortName
                        issues += ImportIssue(
                            rowIndex + 1,
                            "Mã GV để trống; phần mềm dùng Tên '$shortName' làm mã.",
                            IssueSeverity.INFO
                        )
                    }
                    val codeKey = teacherExactKey(code)
                    val shortNameKey = teacherExactKey(shortName)
                    // Code duplicates are tested before short-name duplicates, so a row failing
                    // both is reported once, as a code clash.
                    if (!seenCodes.add(codeKey)) {
                        issues += ImportIssue(rowIndex + 1, "Trùng mã giáo viên '$code' trong file. Dòng này đã được bỏ qua.", IssueSeverity.ERROR)
                        continue
                    }
                    if (!seenShortNames.add(shortNameKey)) {
                        issues += ImportIssue(
                            rowIndex + 1,
                            "Trùng Tên giáo viên '$shortName' trong file. Mỗi giáo viên phải có một Tên TKB riêng.",
                            IssueSeverity.ERROR
                        )
                        continue
                    }
                    // Department and note are optional; a non-blank internal ID replaces the
                    // default id through copy, so a re-imported row keeps its identity.
                    teachers += Teacher(
                        code = code,
                        fullName = fullName,
                        shortName = shortName,
                        secondaryCode = secondaryCode,
                        department = cell(row, indexOfAny(headers, "bomon", "tochuyenmon", "monphutrach", "to", "tobomon")),
                        note = cell(row, indexOfAny(headers, "ghichu", "note"))
                    ).let { teacher ->
                        if (internalId.isBlank()) teacher else teacher.copy(id = internalId)
                    }
                }
            }
        }
        // The empty-file warning is added only when no ERROR was raised, so a file whose rows all
        // failed reports its errors instead of looking empty.
        if (teachers.isEmpty() && issues.none { it.severity == IssueSeverity.ERROR }) {
            issues += ImportIssue(null, "File không có giáo viên nào.", IssueSeverity.WARNING)
        }
        return TeacherImportResult(teachers, issues)
    }

    /**
     * The default project uses SchoolType.ALL in single-campus mode, so calls without a project
     * accept any grade that type allows and ignore the campus column.
     */
    fun importClasses(
        path: Path,
        project: SchoolProject = SchoolProject(school = SchoolInfo(schoolType = SchoolType.ALL, multipleCampuses = false)),
    ): ClassImportResult {
        val issues = mutableListOf<ImportIssue>()
        val classes = mutableListOf<SchoolClass>()
        Files.newInputStream(path).use { stream ->
            WorkbookFactory.create(stream).use { workbook ->
                val sheet = workbook.firstNotNullOfOrNull { it.takeIf { sheet -> findClassHeaderRow(sheet) != null } }
                    ?: return ClassImportResult(emptyList(), listOf(ImportIssue(null, "Không tìm thấy cột Tên lớp/Mã lớp.", IssueSeverity.ERROR)))
                val headerRow = findClassHeaderRow(sheet)!!
                val headers = headerMap(headerRow)
                // In multi-campus mode the campus column is mandatory for the whole file; it is
                // checked once here, before any row is read.
                val campusIndex = indexOfAny(headers, "coso", "phanhieu", "cosophanhieu", "diadiem")
                if (project.school.multipleCampuses && campusIndex == null) {
                    return ClassImportResult(
                        emptyList(),
                        listOf(
                            ImportIssue(
                                null,
                                "File lớp học đang ở chế độ nhiều cơ sở/phân hiệu nhưng thiếu cột Cơ sở/Phân hiệu. Hãy tải lại mẫu lớp mới, điền phân hiệu cho từng lớp rồi nhập lại.",
                                IssueSeverity.ERROR
                            )
                        )
                    )
                }
                // Seen-sets for code, display name and internal ID; class keys reuse
                // teacherExactKey as their comparison key.
                val seenCodes = mutableSetOf<String>()
                val seenNames = mutableSetOf<String>()
                val seenInternalIds = mutableSetOf<String>()
                for (rowIndex in headerRow.rowNum + 1..sheet.lastRowNum) {
                    val row = sheet.getRow(rowIndex) ?: continue
                    // Codes are upper-cased, so '10a1' and '10A1' give the same class code; the
                    // name headers serve as the code column when no code column exists.
                    val code = cell(row, indexOfAny(headers, "malop", "malophoc", "tenlop", "tenlophoc")).uppercase()
                    val sequentialName = cell(row, indexOfAny(headers, "tenlop2", "tenlophoc2"))
                    // Without a second name column the display name equals the code.
                    val displayName = sequentialName.ifBlank { code }
                    val gradeText = cell(row, indexOfAny(headers, "khoi", "khoilop", "khoihoc"))
                    val internalId = cell(row, indexOfAny(headers, "idnoibo", "idlop", "internalid"))
                    // A repeated internal ID is rejected before blank-row and code checks, so a
                    // copied row is always reported.
                    if (internalId.isNotBlank() && !seenInternalIds.add(internalId)) {
                        issues += ImportIssue(rowIndex + 1, "Trùng ID nội bộ của lớp trong file. Dòng này đã được bỏ qua.", IssueSeverity.ERROR)
                        continue
                    }
                    if (code.isBlank() && displayName.isBlank() && gradeText.isBlank()) continue
                    if (code.isBlank()) {
                        issues += ImportIssue(rowIndex + 1, "Thiếu mã lớp.", IssueSeverity.ERROR)
                        continue
                    }
                    // Grade comes from the first digit run of the grade cell, else from the code's
                    // leading digits; e.g. a blank grade cell with code '10A1' gives 10, while
                    // code 'A10' with a blank grade cell gives null.
                    val inferredGrade = Regex("\\d+").find(gradeText)?.value?.toIntOrNull()
                        ?: code.takeWhile { it.isDigit() }.toIntOrNull()
                    // A null grade or one outside the school type's grades fails here, which is
                    // what lets the non-null assertion below hold.
                    val gradeIsValid = inferredGrade in project.school.schoolType.grades
                    if (!gradeIsValid) {
                        issues += ImportIssue(rowIndex + 1, "Không nhận diện được khối của lớp '$code'.", IssueSeverity.ERROR)
                        continue
                    }
                    val grade = inferredGrade!!
                    val codeKey = teacherExactKey(code)
                    val nameKey = teacherExactKey(displayName)
                    if (!seenCodes.add(codeKey)) {
                        issues += ImportIssue(rowIndex + 1, "Trùng mã lớp '$code' trong file.", IssueSeverity.ERROR)
                        continue
                    }
                    if (!seenNames.add(nameKey)) {
                        issues += ImportIssue(rowIndex + 1, "Trùng tên lớp '$displayName' trong file.", IssueSeverity.ERROR)
                        continue
                    }
                    // In single-campus files campusIndex may be null; cell then returns blank and
                    // resolveCampus ignores the reference anyway.
                    val campusReference = cell(row, campusIndex)
                    // resolveCampus returns null after recording an ERROR, which skips the row.
                    // With required set, a blank campus returns an empty id plus an ERROR, and the
                    // next line skips that row too. In single-campus mode it returns the project's
                    // first campus or DEFAULT_CAMPUS_ID.
                    val campusId = resolveCampus(campusReference, project, rowIndex + 1, issues, project.school.multipleCampuses)
                        ?: continue
                    if (project.school.multipleCampuses && campusId.isBlank()) continue
                    classes += SchoolClass(
                        code = code,
                        displayName = displayName,
                        grade = grade,
                        campusId = campusId
                    ).let { schoolClass ->
                        if (internalId.isBlank()) schoolClass else schoolClass.copy(id = internalId)
                    }
                }
            }
        }
        if (classes.isEmpty() && issues.none { it.severity == IssueSeverity.ERROR }) {
            issues += ImportIssue(null, "File không có lớp học nào.", IssueSeverity.WARNING)
        }
        return ClassImportResult(classes, issues)
    }

    /**
     * A sheet qualifies only with both a code and a name column. A blank code cell is replaced by
     * one generated from the name and reported as a WARNING rather than an error.
     */
    fun importSubjects(path: Path): SubjectImportResult {
        val issues = mutableListOf<ImportIssue>()
        val subjects = mutableListOf<Subject>()
        Files.newInputStream(path).use { stream ->
            WorkbookFactory.create(stream).use { workbook ->
                val sheet = workbook.firstNotNullOfOrNull { it.takeIf { sheet -> findSubjectHeaderRow(sheet) != null } }
                    ?: return SubjectImportResult(emptyList(), listOf(ImportIssue(null, "Không tìm thấy các cột Mã môn/Tên môn.", IssueSeverity.ERROR)))
                val headerRow = findSubjectHeaderRow(sheet)!!
                val headers = headerMap(headerRow)
                val seenCodes = mutableSetOf<String>()
                val seenNames = mutableSetOf<String>()
                val seenInternalIds = mutableSetOf<String>()
                for (rowIndex in headerRow.rowNum + 1..sheet.lastRowNum) {
                    val row = sheet.getRow(rowIndex) ?: continue
                    val originalCode = cell(row, indexOfAny(headers, "mamon", "mamonhoc"))
                    val sequentialName = cell(row, indexOfAny(headers, "tenmon", "tenmonhoc"))
                    // Without a name the code doubles as the name, so a row needs only one of the
                    // two.
                    val name = sequentialName.ifBlank { originalCode }
                    val internalId = cell(row, indexOfAny(headers, "idnoibo", "idmon", "internalid"))
                    if (internalId.isNotBlank() && !seenInternalIds.add(internalId)) {
                        issues += ImportIssue(rowIndex + 1, "Trùng ID nội bộ của môn trong file. Dòng này đã được bỏ qua.", IssueSeverity.ERROR)
                        continue
                    }
                    // A row with neither code nor name is skipped without an issue.
                    if (originalCode.isBlank() && name.isBlank()) continue
                    // The continue inside ifBlank works because ifBlank is inline, so it jumps
                    // straight to the next iteration of the row loop.
                    val code = originalCode.ifBlank {
                        if (name.isBlank()) {
                            issues += ImportIssue(rowIndex + 1, "Thiếu cả tên và mã môn học.", IssueSeverity.ERROR)
                            continue
                        }
                        // The generated code is the normalised name upper-cased, or 'MON' when
                        // nothing survives normalisation; e.g. 'Văn' gives 'VAN', and if VAN was
                        // already seen the next try is 'VAN2'.
                        val base = normalize(name).uppercase().ifBlank { "MON" }
                        var suggestion = base
                        var suffix = 2
                        // Only codes accepted from earlier rows are checked, since seenCodes grows
                        // as rows pass.
                        while (teacherExactKey(suggestion) in seenCodes) {
                            suggestion = base + suffix
                            suffix++
                        }
                        issues += ImportIssue(
                            rowIndex + 1,
                            "Thiếu mã môn học; đã tạm tạo mã '$suggestion' từ tên môn. Có thể sửa lại trong danh mục Môn học.",
                            IssueSeverity.WARNING
                        )
                        suggestion
                    }
                    val codeKey = teacherExactKey(code)
                    val nameKey = teacherExactKey(name)
                    if (!seenCodes.add(codeKey)) {
                        issues += ImportIssue(rowIndex + 1, "Trùng mã môn '$code' trong file.", IssueSeverity.ERROR)
                        continue
                    }
                    if (!seenNames.add(nameKey)) {
                        issues += ImportIssue(rowIndex + 1, "Trùng tên môn '$name' trong file.", IssueSeverity.ERROR)
                        continue
                    }
                    // A non-blank internal ID replaces the default id so the subject keeps its
                    // identity across imports.
                    subjects += Subject(code = code, name = name).let { subject ->
                        if (internalId.isBlank()) subject else subject.copy(id = internalId)
                    }
                }
            }
        }
        if (subjects.isEmpty() && issues.none { it.severity == IssueSeverity.ERROR }) {
            issues += ImportIssue(null, "File không có môn học nào.", IssueSeverity.WARNING)
        }
        return SubjectImportResult(subjects, issues)
    }

    /**
     * Follows the class pattern, but the campus is optional: in multi-campus mode a blank campus
     * gives a WARNING and an empty campus id while the room is still kept; only an unknown or
     * ambiguous campus drops the row.
     */
    fun importRooms(path: Path, project: SchoolProject = SchoolProject()): RoomImportResult {
        val issues = mutableListOf<ImportIssue>()
        val rooms = mutableListOf<Room>()
        Files.newInputStream(path).use { stream ->
            WorkbookFactory.create(stream).use { workbook ->
                val sheet = workbook.firstNotNullOfOrNull { it.takeIf { sheet -> findRoomHeaderRow(sheet) != null } }
                    ?: return RoomImportResult(emptyList(), listOf(ImportIssue(null, "Không tìm thấy các cột Mã phòng/Tên phòng.", IssueSeverity.ERROR)))
                val headerRow = findRoomHeaderRow(sheet)!!
                val headers = headerMap(headerRow)
                val seenCodes = mutableSetOf<String>()
                val seenNames = mutableSetOf<String>()
                val seenInternalIds = mutableSetOf<String>()
                for (rowIndex in headerRow.rowNum + 1..sheet.lastRowNum) {
                    val row = sheet.getRow(rowIndex) ?: continue
                    val code = cell(row, indexOfAny(headers, "maphong", "maphonghoc", "maphongchucnang", "phong"))
                    val sequentialName = cell(row, indexOfAny(headers, "tenphong", "tenphonghoc", "tenphongchucnang"))
                    val name = sequentialName.ifBlank { code }
                    val internalId = cell(row, indexOfAny(headers, "idnoibo", "idphong", "internalid"))
                    if (internalId.isNotBlank() && !seenInternalIds.add(internalId)) {
                        issues += ImportIssue(rowIndex + 1, "Trùng ID nội bộ của phòng trong file. Dòng này đã được bỏ qua.", IssueSeverity.ERROR)
                        continue
                    }
                    // A row with neither code nor name is skipped silently; a name alone is an
                    // error because the code is required.
                    if (code.isBlank() && name.isBlank()) continue
                    if (code.isBlank()) {
                        issues += ImportIssue(rowIndex + 1, "Thiếu mã phòng.", IssueSeverity.ERROR)
                        continue
                    }
                    val codeKey = teacherExactKey(code)
                    val nameKey = teacherExactKey(name)
                    if (!seenCodes.add(codeKey)) {
                        issues += ImportIssue(rowIndex + 1, "Trùng mã phòng '$code' trong file.", IssueSeverity.ERROR)
                        continue
                    }
                    if (!seenNames.add(nameKey)) {
                        issues += ImportIssue(rowIndex + 1, "Trùng tên phòng '$name' trong file.", IssueSeverity.ERROR)
                        continue
                    }
                    // The campus column is looked up per row, and in single-campus mode its value
                    // is not used.
                    val campusReference = cell(row, indexOfAny(headers, "coso", "phanhieu", "cosophanhieu", "diadiem"))
                    val campusId = resolveCampus(campusReference, project, rowIndex + 1, issues)
                        ?: continue
                    rooms += Room(code = code, name = name, campusId = campusId).let { room ->
                        if (internalId.isBlank()) room else room.copy(id = internalId)
                    }
                }
            }
        }
        if (rooms.isEmpty() && issues.none { it.severity == IssueSeverity.ERROR }) {
            issues += ImportIssue(null, "File không có phòng chức năng nào.", IssueSeverity.WARNING)
        }
        return RoomImportResult(rooms, issues)
    }

    /**
     * Builds assignments from exactly one sheet, resolving each reference against copies of the
     * project's catalogs made with toMutableList. The copies grow as entries are quick-created, so
     * later rows in the same file match what earlier rows created. Created entries are also
     * collected in separate lists so the caller can tell them apart from existing ones.
     */
    fun importAssignments(path: Path, project: SchoolProject): AssignmentImportResult {
        val issues = mutableListOf<ImportIssue>()
        val assignments = mutableListOf<TeachingAssignment>()
        val teachers = project.teachers.toMutableList()
        val classes = project.classes.toMutableList()
        val subjects = project.subjects.toMutableList()
        val rooms = project.rooms.toMutableList()
        val campuses = project.campuses.toMutableList()
        val quickCreatedTeachers = mutableListOf<Teacher>()
        val quickCreatedClasses = mutableListOf<SchoolClass>()
        val quickCreatedSubjects = mutableListOf<Subject>()
        val quickCreatedRooms = mutableListOf<Room>()
        val quickCreatedCampuses = mutableListOf<Campus>()
        // Set as soon as the sheet is chosen, so the ambiguous-header result below can name it.
        var sheetUsed: String? = null
        var dataRowCount = 0
        Files.newInputStream(path).use { stream ->
            WorkbookFactory.create(stream).use { workbook ->
                val candidateSheets = workbook
                    .filterNot { it.sheetName.equals("DM", ignoreCase = true) }
                    .mapNotNull { sheet -> sheet.takeIf { findAssignmentHeaderRow(it) != null } }
                // No candidate sheet or several candidates both end the import with a single
                // ERROR; the several-sheet message lists their names.
                val sheet = candidateSheets.singleOrNull() ?: return AssignmentImportResult(
                    emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
                    listOf(
                        ImportIssue(
                            null,
                            if (candidateSheets.isEmpty()) {
                                "Không tìm thấy các cột Lớp học, Môn học, Giáo viên và Số tiết."
                            } else {
                                "Có nhiều sheet PCGD: ${candidateSheets.joinToString { it.sheetName }}. Chỉ giữ một sheet dữ liệu cần nhập."
                            },
                            IssueSeverity.ERROR
                        )
                    )
                )
                val headerRow = findAssignmentHeaderRow(sheet)!!
                sheetUsed = sheet.sheetName
                val headers = headerMap(headerRow)
                // Each group lists the header keys that feed one field; they mirror the names
                // passed to readCell below.
                val supportedHeaderGroups = listOf(
                    setOf("lophoc", "lop", "malop"),
                    setOf("monhoc", "mon", "mamon"),
                    setOf("giaovien", "magv", "gv", "hovaten", "hoten"),
                    setOf("sotiet", "tiet"),
                    setOf("gioihan", "toidamoibuoi", "gioihanbuoi"),
                    setOf("phonghoc", "phongchucnang", "phong")
                )
                val normalizedHeaderTexts = headerRow.map { normalize(formatter.formatCellValue(it)) }
                // Raw normalised header texts are counted, not headerMap keys, so two columns for
                // one field are caught even when they share a key that headerMap would collapse;
                // e.g. columns normalising to 'lop' and 'lophoc' both fall in the class group and
                // reject the sheet.
                val ambiguousHeader = supportedHeaderGroups.any { group ->
                    normalizedHeaderTexts.count { it in group } > 1
                }
                if (ambiguousHeader) {
                    return AssignmentImportResult(
                        assignments = emptyList(),
                        createdClasses = emptyList(),
                        createdSubjects = emptyList(),
                        createdRooms = emptyList(),
                        issues = listOf(
                            ImportIssue(
                                headerRow.rowNum + 1,
                                "Tiêu đề PCGD mơ hồ: có nhiều cột cùng trường. Chỉ giữ một cột mỗi trường.",
                                IssueSeverity.ERROR
                            )
                        ),
                        sheetName = sheetUsed
                    )
                }
                // One evaluator serves every row, so formula cells in reference and number columns
                // yield computed values.
                val evaluator = workbook.creationHelper.createFormulaEvaluator()
                // Holds one key per accepted assignment so a repeated class, subject, teacher and
                // room combination is rejected.
                val seenAssignments = mutableSetOf<String>()
                for (rowIndex in headerRow.rowNum + 1..sheet.lastRowNum) {
                    val row = sheet.getRow(rowIndex) ?: continue
                    val classReference = row.readCell(headers, evaluator, "lophoc", "lop", "malop")
                    val subjectReference = row.readCell(headers, evaluator, "monhoc", "mon", "mamon")
                    val teacherReference = row.readCell(headers, evaluator, "giaovien", "magv", "gv", "hovaten", "hoten")
                    val roomReference = row.readCell(headers, evaluator, "phonghoc", "phongchucnang", "phong")
                    val periodText = row.readCell(headers, evaluator, "sotiet", "tiet")
                    val dailyLimitText = row.readCell(headers, evaluator, "gioihan", "toidamoibuoi", "gioihanbuoi")
                    // A row is skipped as empty only when all six fields are blank.
                    if (
                        classReference.isBlank() &&
                        subjectReference.isBlank() &&
                        teacherReference.isBlank() &&
                        periodText.isBlank() &&
                        roomReference.isBlank() &&
                        dailyLimitText.isBlank()
                    ) continue
                    // Counts every row with content, including rows rejected later.
                    dataRowCount++

                    val requiredReferences = listOf(
                        "Lớp học" to classReference,
                        "Môn học" to subjectReference,
                        "Giáo viên" to teacherReference
                    )
                    // All missing required fields go into one issue; the period count is not in
                    // this list and is caught by parsing instead.
                    val missingRequired = requiredReferences.filter { it.second.isBlank() }
                    if (missingRequired.isNotEmpty()) {
                        issues += ImportIssue(
                            rowIndex + 1,
                            "Thiếu trường bắt buộc: ${missingRequired.joinToString { it.first }}. Hãy điền đủ.",
                            IssueSeverity.ERROR
                        )
                        continue
                    }
                    // parsePositiveInt returns null for blank, non-numeric, fractional or
                    // non-positive text, so a blank period cell is an error here.
                    val periods = periodText.parsePositiveInt()
                        ?: run {
                            issues += ImportIssue(
                                rowIndex + 1,
                                "Số tiết '$periodText' không hợp lệ.",
                                IssueSeverity.ERROR
                            )
                            continue
                        }
                    // A blank limit defaults to 1 period per session; otherwise it must parse and
                    // must not exceed the weekly periods, e.g. 4 periods with a limit of 5 is
                    // rejected.
                    val dailyLimit = if (dailyLimitText.isBlank()) 1 else dailyLimitText.parsePositiveInt()
                        ?: run {
                            issues += ImportIssue(
                                rowIndex + 1,
                                "Giới hạn '$dailyLimitText' không hợp lệ; nhập số nguyên từ 1 đến $periods.",
                                IssueSeverity.ERROR
                            )
                            continue
                        }
                    if (dailyLimit > periods) {
                        issues += ImportIssue(
                            rowIndex + 1,
                            "Giới hạn '$dailyLimitText' không hợp lệ; nhập số nguyên từ 1 đến $periods.",
                            IssueSeverity.ERROR
                        )
                        continue
                    }

                    // Classes match on code or display name, with the exact-then-fallback rule of
                    // findCatalogMatches.
                    val classMatches = classes.findCatalogMatches(classReference) {
                        listOf(it.code, it.displayName)
                    }
                    val schoolClass = when {
                        classMatches.size == 1 -> classMatches.single()
                        classMatches.size > 1 -> {
                            issues += ImportIssue(
                                rowIndex + 1,
                                "Lớp '$classReference' bị mơ hồ, khớp nhiều lớp: ${classMatches.joinToString { "${it.code} – ${it.displayName}" }}. Hãy dùng đúng mã lớp duy nhất.",
                                IssueSeverity.ERROR
                            )
                            continue
                        }
                        else -> {
                            // An unmatched class is created from the reference; its grade is the
                            // first digit run, e.g. '7A' gives 7, while a reference with no digits
                            // gives null and an ERROR.
                            val grade = Regex("\\d+")
                                .find(classReference)
                                ?.value
                                ?.toIntOrNull()
                            val gradeIsValid = grade in project.school.schoolType.grades
                            if (!gradeIsValid) {
                                issues += ImportIssue(
                                    rowIndex + 1,
                                    "Không nhận diện được khối của lớp '$classReference'.",
                                    IssueSeverity.ERROR
                                )
                                continue
                            }
                            // Quick creation is refused in multi-campus mode, as the reference
                            // carries no campus for the new class.
                            if (project.school.multipleCampuses) {
                                issues += ImportIssue(
                                    rowIndex + 1,
                                    "Lớp '$classReference' chưa có trong danh mục lớp. Hãy nhập lớp kèm Cơ sở/Phân hiệu ở Bước 1 trước khi nhập PCGD.",
                                    IssueSeverity.ERROR
                                )
                                continue
                            }
                            // With exactly one campus the new class joins it; with none or several
                            // it gets DEFAULT_CAMPUS_ID.
                            val autoCampusId = campuses.singleOrNull()?.id ?: DEFAULT_CAMPUS_ID
                            SchoolClass(
                                code = classReference,
                                grade = grade!!,
                                campusId = autoCampusId
                            ).also {
                                // Adding to classes lets later rows with the same reference match
                                // this class instead of creating another.
                                classes += it
                                quickCreatedClasses += it
                                issues += ImportIssue(
                                    rowIndex + 1,
                                    "Đã tự tạo lớp '$classReference'.",
                                    IssueSeverity.INFO
                                )
                            }
                        }
                    }
                    // Also applies to matched catalog classes, whose grade may lie outside the
                    // selected school type.
                    if (schoolClass.grade !in project.school.schoolType.grades) {
                        issues += ImportIssue(
                            rowIndex + 1,
                            "Khối của lớp '$classReference' không thuộc cấp học đã chọn.",
                            IssueSeverity.ERROR
                        )
                        continue
                    }

                    val subjectMatches = subjects.findCatalogMatches(subjectReference) {
                        listOf(it.code, it.name)
                    }
                    // An unmatched subject is created with the reference as both code and name;
                    // only an ambiguous match is an error.
                    val subject = when {
                        subjectMatches.size == 1 -> subjectMatches.single()
                        subjectMatches.size > 1 -> {
                            issues += ImportIssue(
                                rowIndex + 1,
                                "Môn '$subjectReference' bị mơ hồ, khớp nhiều môn: ${subjectMatches.joinToString { "${it.code} – ${it.name}" }}. Hãy dùng đúng mã môn duy nhất.",
                                IssueSeverity.ERROR
                            )
                            continue
                        }
                        else -> Subject(
                            code = subjectReference,
                            name = subjectReference
                        ).also {
                            subjects += it
                            quickCreatedSubjects += it
                            issues += ImportIssue(
                                rowIndex + 1,
                                "Đã tự tạo môn '$subjectReference'.",
                                IssueSeverity.INFO
                            )
                        }
                    }

                    // Snapshot of the ERROR count, compared after teacher resolution to tell
                    // whether this row's teachers raised any error.
                    val errorsBeforeTeachers = issues.count { it.severity == IssueSeverity.ERROR }
                    // One cell can name several teachers separated by comma, semicolon or plus;
                    // e.g. 'An + Bình' gives two references, and distinct later drops a teacher
                    // named twice.
                    val teacherReferences = teacherReference
                        .split(',', ';', '+')
                        .map { it.trim() }
                        .filter { it.isNotBlank() }
                    val teacherIds = teacherReferences.mapNotNull { reference ->
                        val matches = teachers.findTeachers(reference)
                        // An unmatched teacher is an error when the project already had teachers
                        // but is created when it started with none; the test reads
                        // project.teachers, so it does not change as quick creation adds to
                        // teachers.
                        if (matches.isEmpty() && project.teachers.isNotEmpty()) {
                            issues += ImportIssue(
                                rowIndex + 1,
                                "Không tìm thấy giáo viên '$reference'. Hãy chọn đúng Tên TKB, mã hoặc bổ sung ở Bước 1.",
                                IssueSeverity.ERROR
                            )
                            return@mapNotNull null
                        }
                        if (matches.isEmpty()) {
                            val teacher = createTeacherFromReference(reference, teachers)
                            teachers += teacher
                            quickCreatedTeachers += teacher
                            issues += ImportIssue(
                                rowIndex + 1,
                                "Đã tự tạo giáo viên '${teacher.timetableName}' từ PCGD. Có thể bổ sung họ tên/mã đầy đủ ở Bước 1.",
                                IssueSeverity.INFO
                            )
                            return@mapNotNull teacher.id
                        }
                        if (matches.size > 1) {
                            issues += ImportIssue(
                                rowIndex + 1,
                                "Tên giáo viên '$reference' bị mơ hồ, khớp nhiều người: ${matches.joinToString { "${it.timetableName} – ${it.fullName}" }}. Hãy dùng đúng Tên TKB hoặc Mã GV duy nhất.",
                                IssueSeverity.ERROR
                            )
                            return@mapNotNull null
                        }
                        matches.single().id
                    }.distinct()
                    // Reached with no ids when the cell holds only separators or every reference
                    // failed; the row is dropped either way.
                    if (teacherIds.isEmpty()) {
                        continue
                    }
                    // If any reference failed, the whole row is dropped even when other teachers
                    // resolved, so an assignment is never added with only part of its teachers.
                    if (issues.count { it.severity == IssueSeverity.ERROR } != errorsBeforeTeachers) {
                        continue
                    }

                    // Lookup runs only for a non-blank reference; an empty result then leads to
                    // quick creation below.
                    val roomMatches = roomReference.takeIf { it.isNotBlank() }?.let { reference ->
                        rooms.findCatalogMatches(reference) { listOf(it.code, it.name) }
                    }.orEmpty()
                    // A missing room is created on the class's campus, so a new room never
                    // triggers the campus warning further down.
                    val room = when {
                        roomReference.isBlank() -> null
                        roomMatches.size == 1 -> roomMatches.single()
                        roomMatches.size > 1 -> {
                            issues += ImportIssue(
                                rowIndex + 1,
                                "Phòng chức năng '$roomReference' bị mơ hồ, khớp nhiều phòng chức năng: ${roomMatches.joinToString { "${it.code} – ${it.name}" }}. Hãy dùng đúng mã phòng duy nhất.",
                                IssueSeverity.ERROR
                            )
                            null
                        }
                        else -> Room(
                            code = roomReference,
                            name = roomReference,
                            campusId = schoolClass.campusId
                        ).also {
                            rooms += it
                            quickCreatedRooms += it
                            issues += ImportIssue(
                                rowIndex + 1,
                                "Đã tự tạo phòng '$roomReference'.",
                                IssueSeverity.INFO
                            )
                        }
                    }
                    // An ambiguous room leaves room null with an ERROR already recorded, so the
                    // row is dropped here.
                    if (roomReference.isNotBlank() && room == null) {
                        continue
                    }
                    // The key ignores periods and limit, and teacher ids are sorted so 'An, Bình'
                    // and 'Bình, An' clash; with no room the key ends in a bare separator.
                    val assignmentKey = listOf(
                        schoolClass.id,
                        subject.id,
                        teacherIds.sorted().joinToString(","),
                        room?.id ?: ""
                    ).joinToString("|")
                    if (!seenAssignments.add(assignmentKey)) {
                        issues += ImportIssue(
                            rowIndex + 1,
                            "Phân công bị trùng ($classReference / $subjectReference / $teacherReference). Hãy gộp hoặc sửa dòng trùng.",
                            IssueSeverity.ERROR
                        )
                        continue
                    }
                    // A room on another campus only warns; the assignment is still added.
                    if (room != null && room.campusId != schoolClass.campusId) {
                        issues += ImportIssue(
                            rowIndex + 1,
                            "Phòng chức năng '$roomReference' đang thuộc cơ sở khác lớp '$classReference'; vẫn nhập PCGD, người dùng có thể chỉnh ở Bước 1.",
                            IssueSeverity.WARNING
                        )
                    }
                    assignments += TeachingAssignment(
                        classId = schoolClass.id,
                        subjectId = subject.id,
                        teacherIds = teacherIds,
                        roomId = room?.id,
                        periodsPerWeek = periods,
                        maxPeriodsPerSession = dailyLimit
                    )
                }
            }
        }
        // Issues from every row come back with the assignments; sheetName and dataRowCount tell
        // the caller which sheet was read and how many rows held data.
        return AssignmentImportResult(
            assignments = assignments,
            createdClasses = quickCreatedClasses,
            createdSubjects = quickCreatedSubjects,
            createdRooms = quickCreatedRooms,
            createdTeachers = quickCreatedTeachers,
            createdCampuses = quickCreatedCampuses,
            issues = issues,
            sheetName = sheetUsed,
            dataRowCount = dataRowCount,
        )
    }

    /**
     * Returns a campus id, an empty string for a blank campus in multi-campus mode (ERROR when
     * required, WARNING otherwise), or null after recording an ERROR; callers skip the row on
     * null.
     */
    private fun resolveCampus(
        reference: String,
        project: SchoolProject,
        rowNumber: Int,
        issues: MutableList<ImportIssue>,
        required: Boolean = false,
    ): String? {
        // Single-campus mode ignores the reference and never adds an issue.
        if (!project.school.multipleCampuses) return project.campuses.firstOrNull()?.id ?: DEFAULT_CAMPUS_ID
        if (reference.isBlank() && project.school.multipleCampuses) {
            issues += ImportIssue(
                rowNumber,
                if (required) {
                    "Thiếu Cơ sở/Phân hiệu. Hãy bổ sung phân hiệu cho lớp trong file rồi nhập lại."
                } else {
                    "Thiếu Cơ sở/Phân hiệu; đã nhập dữ liệu nhưng chưa gán cơ sở."
                },
                if (required) IssueSeverity.ERROR else IssueSeverity.WARNING,
            )
            return ""
        }
        // A campus matches by exact key on its name or by its id written verbatim; zero or several
        // matches both end in an ERROR.
        val matches = project.campuses.filter {
            teacherExactKey(reference) == teacherExactKey(it.name) || reference == it.id
        }
        if (matches.size == 1) return matches.single().id
        issues += ImportIssue(
            rowNumber,
            if (reference.isBlank()) {
                "Thiếu Cơ sở/Phân hiệu. Khai báo cơ sở ở Thông tin trường trước khi nhập."
            } else {
                "Cơ sở '$reference' chưa khai báo hoặc bị trùng tên."
            },
            IssueSeverity.ERROR,
        )
        return null
    }

    /**
     * Splits at the first en dash or pipe only, not a hyphen; e.g. 'An – Nguyễn Văn An' gives
     * short name 'An' and full name 'Nguyễn Văn An', while a plain 'An' is used for both.
     */
    private fun createTeacherFromReference(
        reference: String,
        existingTeachers: List<Teacher>,
    ): Teacher {
        // Whitespace runs collapse to single spaces first, so spacing differences do not change
        // the resulting names.
        val normalizedReference = reference.trim().replace(Regex("\\s+"), " ")
        val parts = normalizedReference.split(teacherReferenceSeparator, limit = 2)
        val shortName: String
        val fullName: String
        // Both halves must be non-blank; otherwise the whole reference serves as both names.
        if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
            shortName = parts[0].trim()
            fullName = parts[1].trim()
        } else {
            shortName = normalizedReference
            fullName = normalizedReference
        }
        // The code starts from the short name and takes a numeric suffix while any existing
        // teacher's code has the same exact key; e.g. with codes 'An' and 'An2' present the new
        // code is 'An3'.
        var code = shortName.ifBlank { suggestedTeacherShortName(fullName) }
        val baseCode = code
        var suffix = 2
        while (existingTeachers.any { teacherExactKey(it.code) == teacherExactKey(code) }) {
            code = "$baseCode$suffix"
            suffix++
        }
        return Teacher(code = code, fullName = fullName, shortName = shortName)
    }

    /**
     * Scans rows 0 to 20 for a header with a full-name column, or with both a family-name column
     * and 'ten'.
     */
    private fun findTeacherHeaderRow(sheet: Sheet): Row? =
        (0..minOf(sheet.lastRowNum, 20)).firstNotNullOfOrNull { index ->
            sheet.getRow(index)?.takeIf { row ->
                val normalized = headerMap(row).keys
                normalized.any { it in setOf("hovaten", "hoten", "hotengiaovien", "tengiaovien") } ||
                    (normalized.any { it in setOf("hodem", "ho") } && "ten" in normalized)
            }
        }

    private fun findClassHeaderRow(sheet: Sheet): Row? =
        findHeaderRow(sheet, listOf(setOf("malop", "malophoc", "tenlop", "tenlophoc")))

    private fun findSubjectHeaderRow(sheet: Sheet): Row? =
        findHeaderRow(
            sheet,
            listOf(
                setOf("mamon", "mamonhoc"),
                setOf("tenmon", "tenmonhoc"),
            ),
        )

    private fun findRoomHeaderRow(sheet: Sheet): Row? =
        findHeaderRow(sheet, listOf(setOf("maphong", "maphonghoc", "maphongchucnang", "phong")))

    private fun findAssignmentHeaderRow(sheet: Sheet): Row? =
        findHeaderRow(
            sheet,
            listOf(
                setOf("lophoc", "lop", "malop"),
                setOf("monhoc", "mon", "mamon"),
                setOf("giaovien", "magv", "gv", "hovaten", "hoten"),
                setOf("sotiet", "tiet"),
            ),
        )

    /**
     * Returns the first of rows 0 to 20 in which every required group has at least one key
     * present; header rows further down are not found.
     */
    private fun findHeaderRow(
        sheet: Sheet,
        requiredGroups: List<Set<String>>,
    ): Row? =
        (0..minOf(sheet.lastRowNum, 20)).firstNotNullOfOrNull { index ->
            sheet.getRow(index)?.takeIf { row ->
                val normalized = headerMap(row).keys
                requiredGroups.all { group -> group.any { it in normalized } }
            }
        }

    /**
     * Maps each non-blank normalised header to its column index; if two columns normalise alike,
     * the later one wins because toMap keeps the last entry.
     */
    private fun headerMap(row: Row): Map<String, Int> {
        return row.mapNotNull {
            val header = normalize(cell(row, it.columnIndex))
            if (header.isBlank()) null else header to it.columnIndex
        }.toMap()
    }

    /**
     * Candidate order is priority order: the first key present in the headers decides the column.
     */
    private fun indexOfAny(headers: Map<String, Int>, vararg candidates: String): Int? =
        candidates.firstNotNullOfOrNull { headers[it] }

    /**
     * A null column index reads as blank.
     */
    private fun cell(row: Row, columnIndex: Int?): String =
        if (columnIndex == null) "" else formatter.formatCellValue(row.getCell(columnIndex)).trim()

    /**
     * Accepts a comma or dot decimal separator but only whole values; e.g. '3', '3.0' and '3,0'
     * give 3, while '2.5' (intValueExact throws), '0' and '-1' give null.
     */
    private fun String.parsePositiveInt(): Int? {
        val value = replace(',', '.').toBigDecimalOrNull() ?: return null
        val integer = runCatching { value.intValueExact() }.getOrNull() ?: return null
        return integer.takeIf { it > 0 }
    }

    /**
     * Returns every item with a candidate equal to the reference by teacherExactKey. Only when
     * none match, and the reference passes canUseAccentInsensitiveFallback, are
     * teacherReferenceKey values compared instead. Several results are returned as they are so the
     * caller can report ambiguity.
     */
    private fun <T> List<T>.findCatalogMatches(
        reference: String,
        candidates: (T) -> List<String>,
    ): List<T> {
        val exactReference = teacherExactKey(reference)
        // A blank key matches nothing, so blank catalog fields can never match a blank reference.
        if (exactReference.isBlank()) return emptyList()
        val exactValues = filter { item ->
            candidates(item).any { candidate ->
                candidate.isNotBlank() && teacherExactKey(candidate) == exactReference
            }
        }
        if (exactValues.isNotEmpty()) return exactValues

        // Accent-insensitive fallback only for references written without accents.
        if (!canUseAccentInsensitiveFallback(reference)) return emptyList()

        val fallbackReference = teacherReferenceKey(reference)
        return filter { item ->
            candidates(item).any { candidate ->
                candidate.isNotBlank() && teacherReferenceKey(candidate) == fallbackReference
            }
        }
    }

    /**
     * Lookup stages, each used only when the earlier ones find nothing. The first is an exact key
     * on timetable name, code, secondary code or full name. Next, a reference split as in
     * createTeacherFromReference ("An – Nguyễn Văn An") matches timetable name and full name
     * together. Next comes the given name, meaning the
     * last whitespace-separated word of the full name. Next is an ordinal such as "An2". Last is
     * the fallback key. Any stage may return several teachers, and the caller reports that as
     * ambiguous.
     */
    private fun List<Teacher>.findTeachers(reference: String): List<Teacher> {
        val exactReference = teacherExactKey(reference)
        if (exactReference.isBlank()) return emptyList()
        // The exact stage compares timetableName, whereas the final fallback compares shortName;
        // both also compare code, secondary code and full name.
        val exactValues = filter { teacher ->
            listOf(
                teacher.timetableName,
                teacher.code,
                teacher.secondaryCode,
                teacher.fullName,
            ).any { candidate ->
                candidate.isNotBlank() && teacherExactKey(candidate) == exactReference
            }
        }.distinctBy { it.id }
        if (exactValues.isNotEmpty()) return exactValues

        // Applies only when the reference contains a separator; both halves must match the same
        // teacher.
        val splitReference = reference.trim().split(teacherReferenceSeparator, limit = 2)
        if (splitReference.size == 2) {
            filter { teacher ->
                teacherExactKey(teacher.timetableName) == teacherExactKey(splitReference[0]) &&
                    teacherExactKey(teacher.fullName) == teacherExactKey(splitReference[1])
            }.distinctBy { it.id }.takeIf { it.isNotEmpty() }?.let { return it }
        }

        // Given name is the last word of the full name; several teachers sharing it are all
        // returned and reported as ambiguous.
        val givenNameMatches = filter { teacher ->
            val givenName = teacher.fullName.trim().split(Regex("\\s+")).lastOrNull().orEmpty()
            teacherExactKey(givenName) == exactReference
        }.distinctBy { it.id }
        if (givenNameMatches.isNotEmpty()) return givenNameMatches

        // A trailing number selects the n-th teacher sharing that given name.
        val ordinalMatch = Regex("^(.*?)(\\d+)$").matchEntire(reference.trim())
        val ordinalBase = ordinalMatch?.groupValues?.get(1)?.trim().orEmpty()
        val ordinal = ordinalMatch?.groupValues?.get(2)?.toIntOrNull()
        // e.g. 'An2' splits into base 'An' and ordinal 2 and picks the second teacher, in list
        // order, whose given name is An; the order is catalog order with quick-created teachers
        // appended, and ordinal 0 or one past the count finds nothing and falls through.
        if (ordinalBase.isNotBlank() && ordinal != null) {
            filter { teacher ->
                val givenName = teacher.fullName.trim().split(Regex("\\s+")).lastOrNull().orEmpty()
                teacherExactKey(givenName) == teacherExactKey(ordinalBase)
            }.getOrNull(ordinal - 1)?.let { return listOf(it) }
        }

        // References that fail this test end here with no match instead of reaching the looser key
        // stage.
        if (!canUseAccentInsensitiveFallback(reference)) return emptyList()

        val fallbackReference = teacherReferenceKey(reference)
        return filter { teacher ->
            val givenName = teacher.fullName.trim().split(Regex("\\s+")).lastOrNull().orEmpty()
            listOf(
                teacher.shortName,
                teacher.code,
                teacher.secondaryCode,
                teacher.fullName,
                givenName,
            ).any { candidate ->
                candidate.isNotBlank() && teacherReferenceKey(candidate) == fallbackReference
            }
        }.distinctBy { it.id }
    }

    /**
     * True only when the exact key is non-blank and equal to the teacherReferenceKey of the same
     * value, i.e. when the looser key would not change the reference.
     */
    private fun canUseAccentInsensitiveFallback(value: String): Boolean {
        val exactKey = teacherExactKey(value)
        if (exactKey.isBlank()) return false
        return exactKey == teacherReferenceKey(value)
    }

    /**
     * Header normaliser: decompose, turn đ or Đ into d (it has no decomposition), strip combining
     * marks, lower-case and drop anything outside a-z and 0-9; e.g. 'Mã GV' becomes 'magv'.
     */
    private fun normalize(value: String): String =
        Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
            .replace("đ", "d", ignoreCase = true)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), "")

    /**
     * Reads the column of the first header key found. When the first name passed is 'sotiet' or
     * 'gioihan', numeric cells and formulas evaluating to numbers return the raw double as text,
     * e.g. 4 becomes '4.0', which parsePositiveInt accepts, bypassing the cell's display format.
     */
    private fun Row.readCell(
        headers: Map<String, Int>,
        evaluator: FormulaEvaluator,
        vararg names: String,
    ): String {
        val cell = indexOfAny(headers, *names)?.let { getCell(it) } ?: return ""
        if (names.first() in setOf("sotiet", "gioihan") && cell.cellType == CellType.NUMERIC) {
            return cell.numericCellValue.toString()
        }
        if (names.first() in setOf("sotiet", "gioihan") && cell.cellType == CellType.FORMULA) {
            val evaluated = evaluator.evaluate(cell)
            if (evaluated.cellType == CellType.NUMERIC) return evaluated.numberValue.toString()
        }
        // Other formula cells are formatted through the evaluator so the computed value, not the
        // formula text, is returned.
        return if (cell.cellType == CellType.FORMULA) {
            formatter.formatCellValue(cell, evaluator).trim()
        } else {
            formatter.formatCellValue(cell).trim()
        }
    }

}
