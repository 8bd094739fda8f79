package com.evvilor.tuantkb.excel

import com.evvilor.tuantkb.domain.AssignmentImportResult
import com.evvilor.tuantkb.domain.ClassImportResult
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
import com.evvilor.tuantkb.domain.isSyntheticTeacherCode
import com.evvilor.tuantkb.domain.suggestedTeacherShortName
import com.evvilor.tuantkb.domain.teacherExactKey
import com.evvilor.tuantkb.domain.teacherReferenceKey
import com.evvilor.tuantkb.domain.timetableName
import java.nio.file.Files
import java.nio.file.Path
import java.text.Normalizer
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.WorkbookFactory

class ExcelImporter {
    private val formatter = DataFormatter()

    /**
     * Returns the campus id to store, "" when a multi-campus row leaves the campus blank, or null
     * when the text names no single declared campus. Null always comes with an ERROR issue, and
     * callers skip that row. `required` only raises the blank case from WARNING to ERROR.
     */
    private fun resolveCampus(text: String, project: SchoolProject, row: Int, issues: MutableList<ImportIssue>, required: Boolean = false): String? {
        // With one campus the text is ignored. The first declared campus id is used, or "main"
        // when none is declared.
        if (!project.school.multipleCampuses) return project.campuses.firstOrNull()?.id ?: "main"
        if (text.isBlank() && project.school.multipleCampuses) {
            issues += ImportIssue(row, if (required) "Thiếu Cơ sở/Phân hiệu. Hãy bổ sung phân hiệu cho lớp trong file rồi nhập lại." else "Thiếu Cơ sở/Phân hiệu; đã nhập dữ liệu nhưng chưa gán cơ sở.", if (required) IssueSeverity.ERROR else IssueSeverity.WARNING)
            return ""
        }
        // A campus matches by the exact key of its name or by its literal id. Zero matches and
        // several matches are both reported as an error.
        val matches = project.campuses.filter { teacherExactKey(text) == teacherExactKey(it.name) || text == it.id }
        if (matches.size == 1) return matches.single().id
        issues += ImportIssue(row, if (text.isBlank()) "Thiếu Cơ sở/Phân hiệu. Khai báo cơ sở ở Thông tin trường trước khi nhập." else "Cơ sở '$text' chưa khai báo hoặc bị trùng tên.", IssueSeverity.ERROR)
        return null
    }

    /**
     * Reads the first sheet that has a teacher header within its first 21 rows. Rows are kept in
     * file order. A row that fails any check is skipped and reported with its 1-based sheet row
     * number.
     */
    fun importTeachers(path: Path): TeacherImportResult {
        val issues = mutableListOf<ImportIssue>()
        val teachers = mutableListOf<Teacher>()
        // Because use is inline, the early returns below leave the function and still close the
        // workbook and the stream.
        Files.newInputStream(path).use { input ->
            WorkbookFactory.create(input).use { workbook ->
                val sheet = workbook.firstOrNull { findTeacherHeaderRow(it) != null }
                    ?: return TeacherImportResult(emptyList(), listOf(ImportIssue(null, "Không tìm thấy cột Họ và tên (hoặc Họ đệm + Tên).", IssueSeverity.ERROR)))
                // Not null here, because the sheet was picked when this same call returned a row.
                val headerRow = findTeacherHeaderRow(sheet)!!
                val headers = headerMap(headerRow)
                val nameIndex = headers.indexOfAny("hovaten", "hoten", "hotengiaovien", "tengiaovien")
                val lastIndex = headers.indexOfAny("hodem", "ho")
                // The "ten" column means the given name only when there is no full-name column.
                // Otherwise it is read as the short name below.
                val firstIndex = if (nameIndex == null) headers.indexOfAny("ten") else null
                val shortCodeIndex = headers.indexOfAny("tentkb", "tenviettat", "tenngan", "tenhienthi")
                    ?: if (nameIndex != null) headers.indexOfAny("ten") else null
                val seenCodes = linkedSetOf<String>()
                val seenShortNames = linkedSetOf<String>()
                val seenFullNames = linkedSetOf<String>()
                val seenInternalIds = linkedSetOf<String>()
                // POI rows are 0-based, so rowIndex + 1 is the row number shown in the
                // spreadsheet. Absent rows between the header and the last row are skipped.
                for (rowIndex in headerRow.rowNum + 1..sheet.lastRowNum) {
                    val row = sheet.getRow(rowIndex) ?: continue
                    val fullname = if (nameIndex != null) {
                        row.cell(nameIndex)
                    } else {
                        listOf(row.cell(lastIndex), row.cell(firstIndex)).filter { it.isNotBlank() }.joinToString(" ").trim()
                    }
                    var shortName = row.cell(shortCodeIndex)
                    var code = row.cell(headers.indexOfAny("magv", "magiaovien", "ma"))
                    val secondaryCode = row.cell(headers.indexOfAny("magv2", "magiaovien2", "maphu"))
                    val internalId = row.cell(headers.indexOfAny("idnoibo", "idgiaovien", "internalid"))
                    // This runs before the blank-row test, so a repeated internal id is rejected
                    // even on a row with nothing else filled in.
                    if (internalId.isNotBlank() && !seenInternalIds.add(internalId)) {
                        issues += ImportIssue(rowIndex + 1, "Trùng ID nội bộ trong file; có thể bạn đã sao chép nguyên một dòng cũ. Dòng này đã được bỏ qua.", IssueSeverity.ERROR)
                        continue
                    }
                    // A row with only department or note filled counts as empty.
                    if (fullname.isBlank() && shortName.isBlank() && code.isBlank()) continue
                    if (fullname.isBlank()) {
                        issues += ImportIssue(rowIndex + 1, "Thiếu họ và tên giáo viên.", IssueSeverity.ERROR)
                        continue
                    }
                    val normalizedFullName = teacherExactKey(fullname)
                    // Keys are recorded as each check passes. A row rejected later for its code or
                    // short name still reserves its full name, so later rows with that name are
                    // rejected too.
                    if (!seenFullNames.add(normalizedFullName)) {
                        issues += ImportIssue(rowIndex + 1, "Trùng họ và tên giáo viên '$fullname' trong file. Hãy thêm số hoặc ký hiệu để phân biệt.", IssueSeverity.ERROR)
                        continue
                    }
                    if (shortName.isBlank()) {
                        // A teacher code is preferred as the short name. Codes that
                        // isSyntheticTeacherCode flags fall back to a name suggested from the full
                        // name.
                        shortName = if (code.isNotBlank() && !isSyntheticTeacherCode(code)) code else suggestedTeacherShortName(fullname)
                        // Old templates without a short-name column: make a clashing derived name unique with a numeric suffix
                        if (shortCodeIndex == null && shortName.isNotBlank() && seenShortNames.contains(teacherExactKey(shortName))) {
                            // Example: with "Lan" and "Lan2" taken, the loop tries "Lan2" and
                            // settles on "Lan3". With a short-name column, a clash goes to the
                            // duplicate error further down instead.
                            val base = shortName
                            var suffix = 2
                            while (seenShortNames.contains(teacherExactKey("$base$suffix"))) suffix++
                            shortName = "$base$suffix"
                            issues += ImportIssue(rowIndex + 1, "Mẫu GV kiểu cũ có Tên trùng; đã đổi tự động thành '$shortName' để giữ tương thích.", IssueSeverity.INFO)
                        } else {
                            val source = if (code.isNotBlank() && !isSyntheticTeacherCode(code)) "mã GV" else "họ và tên"
                            issues += ImportIssue(rowIndex + 1, "Thiếu Tên; đã tự lấy '$shortName' từ $source.", IssueSeverity.INFO)
                        }
                    }
                    // suggestedTeacherShortName may give a blank result, and a blank short name
                    // cannot be used.
                    if (shortName.isBlank()) {
                        issues += ImportIssue(rowIndex + 1, "Không tạo được Tên giáo viên từ '$fullname'.", IssueSeverity.ERROR)
                        continue
                    }
                    // The code then takes the short name, so it is checked against the other codes
                    // in the next step.
                    if (code.isBlank()) {
                        code = shortName
                        issues += ImportIssue(rowIndex + 1, "Mã GV để trống; phần mềm dùng Tên '$shortName' làm mã.", IssueSeverity.INFO)
                    }
                    val normalizedCode = teacherExactKey(code)
                    val normalizedShortName = teacherExactKey(shortName)
                    // The code is checked before the short name, so a row rejected for its short
                    // name has already reserved its code.
                    if (!seenCodes.add(normalizedCode)) {
                        issues += ImportIssue(rowIndex + 1, "Trùng mã giáo viên '$code' trong file. Dòng này đã được bỏ qua.", IssueSeverity.ERROR)
                        continue
                    }
                    if (!seenShortNames.add(normalizedShortName)) {
                        issues += ImportIssue(rowIndex + 1, "Trùng Tên giáo viên '$shortName' trong file. Mỗi giáo viên phải có một Tên TKB riêng.", IssueSeverity.ERROR)
                        continue
                    }
                    teachers += Teacher(
                        code = code,
                        fullName = fullname,
                        shortName = shortName,
                        secondaryCode = secondaryCode,
                        department = row.cell(headers.indexOfAny("bomon", "tochuyenmon", "monphutrach", "to", "tobomon")),
                        note = row.cell(headers.indexOfAny("ghichu", "note")),
                        unavailableSlots = emptyList()
                    ).let { if (internalId.isBlank()) it else it.copy(id = internalId) }
                }
            }
        }
        // The empty-file warning is added only when no error was reported, so a file whose rows
        // were all rejected is not also called empty.
        if (teachers.isEmpty() && issues.none { it.severity == IssueSeverity.ERROR }) issues += ImportIssue(null, "File không có giáo viên nào.", IssueSeverity.WARNING)
        return TeacherImportResult(teachers, issues)
    }

    /**
     * Without a project, grades are checked against SchoolType.ALL.
     */
    fun importClasses(path: Path, project: SchoolProject = SchoolProject(school = SchoolInfo(schoolType = SchoolType.ALL))): ClassImportResult {
        val issues = mutableListOf<ImportIssue>()
        val classes = mutableListOf<SchoolClass>()
        Files.newInputStream(path).use { input ->
            WorkbookFactory.create(input).use { workbook ->
                val sheet = workbook.firstOrNull { findClassHeaderRow(it) != null }
                    ?: return ClassImportResult(emptyList(), listOf(ImportIssue(null, "Không tìm thấy cột Tên lớp/Mã lớp.", IssueSeverity.ERROR)))
                val headerRow = findClassHeaderRow(sheet)!!
                val headers = headerMap(headerRow)
                val campusIndex = headers.indexOfAny("coso", "phanhieu", "cosophanhieu", "diadiem")
                // In multi-campus mode every class needs a campus, so a file without the column is
                // rejected before any row is read.
                if (project.school.multipleCampuses && campusIndex == null) {
                    return ClassImportResult(emptyList(), listOf(ImportIssue(null, "File lớp học đang ở chế độ nhiều cơ sở/phân hiệu nhưng thiếu cột Cơ sở/Phân hiệu. Hãy tải lại mẫu lớp mới, điền phân hiệu cho từng lớp rồi nhập lại.", IssueSeverity.ERROR)))
                }
                val seenCodes = linkedSetOf<String>()
                val seenNames = linkedSetOf<String>()
                val seenInternalIds = linkedSetOf<String>()
                for (rowIndex in headerRow.rowNum + 1..sheet.lastRowNum) {
                    val row = sheet.getRow(rowIndex) ?: continue
                    // Codes are upper-cased, so "10a1" and "10A1" end up the same. A class-name
                    // column is read as the code when no code column exists.
                    val code = row.cell(headers.indexOfAny("malop", "malophoc", "tenlop", "tenlophoc")).uppercase()
                    // Only the second name column gives a separate display name. Otherwise the
                    // code is shown.
                    val label = row.cell(headers.indexOfAny("tenlop2", "tenlophoc2"))
                    val name = if (label.isBlank()) code else label
                    val gradeText = row.cell(headers.indexOfAny("khoi", "khoilop", "khoihoc"))
                    val internalId = row.cell(headers.indexOfAny("idnoibo", "idlop", "internalid"))
                    if (internalId.isNotBlank() && !seenInternalIds.add(internalId)) { issues += ImportIssue(rowIndex + 1, "Trùng ID nội bộ của lớp trong file. Dòng này đã được bỏ qua.", IssueSeverity.ERROR); continue }
                    if (code.isBlank() && name.isBlank() && gradeText.isBlank()) continue
                    if (code.isBlank()) { issues += ImportIssue(rowIndex + 1, "Thiếu mã lớp.", IssueSeverity.ERROR); continue }
                    // Grade comes from the grade column, otherwise from the leading digits of the class code
                    val grade = Regex("\\d+").find(gradeText)?.value?.toIntOrNull() ?: code.takeWhile { it.isDigit() }.toIntOrNull()
                    // Example: grade text "Khối 10" gives 10. With no grade text, code "10A1"
                    // gives 10, while "A1" gives null and is reported.
                    if (grade == null || grade !in project.school.schoolType.grades) {
                        issues += ImportIssue(rowIndex + 1, "Không nhận diện được khối của lớp '$code'.", IssueSeverity.ERROR)
                        continue
                    }
                    // Duplicates are checked only after the grade test, so a row with a bad grade
                    // reserves neither its code nor its name.
                    if (!seenCodes.add(teacherExactKey(code))) { issues += ImportIssue(rowIndex + 1, "Trùng mã lớp '$code' trong file.", IssueSeverity.ERROR); continue }
                    if (!seenNames.add(teacherExactKey(name))) { issues += ImportIssue(rowIndex + 1, "Trùng tên lớp '$name' trong file.", IssueSeverity.ERROR); continue }
                    // In multi-campus mode a blank campus returns "" together with an ERROR issue,
                    // so the next line skips it. A null result was already reported.
                    val campusId = resolveCampus(row.cell(campusIndex), project, rowIndex + 1, issues, required = project.school.multipleCampuses) ?: continue
                    if (project.school.multipleCampuses && campusId.isBlank()) continue
                    classes += SchoolClass(code = code, grade = grade, displayName = name, campusId = campusId).let { if (internalId.isBlank()) it else it.copy(id = internalId) }
                }
            }
        }
        if (classes.isEmpty() && issues.none { it.severity == IssueSeverity.ERROR }) issues += ImportIssue(null, "File không có lớp học nào.", IssueSeverity.WARNING)
        return ClassImportResult(classes, issues)
    }

    fun importSubjects(path: Path): SubjectImportResult {
        val issues = mutableListOf<ImportIssue>()
        val subjects = mutableListOf<Subject>()
        Files.newInputStream(path).use { input ->
            WorkbookFactory.create(input).use { workbook ->
                val sheet = workbook.firstOrNull { findSubjectHeaderRow(it) != null }
                    ?: return SubjectImportResult(emptyList(), listOf(ImportIssue(null, "Không tìm thấy các cột Mã môn/Tên môn.", IssueSeverity.ERROR)))
                val headerRow = findSubjectHeaderRow(sheet)!!
                val headers = headerMap(headerRow)
                val seenCodes = linkedSetOf<String>()
                val seenNames = linkedSetOf<String>()
                val seenInternalIds = linkedSetOf<String>()
                for (rowIndex in headerRow.rowNum + 1..sheet.lastRowNum) {
                    val row = sheet.getRow(rowIndex) ?: continue
                    var code = row.cell(headers.indexOfAny("mamon", "mamonhoc"))
                    val label = row.cell(headers.indexOfAny("tenmon", "tenmonhoc"))
                    val name = if (label.isBlank()) code else label
                    val internalId = row.cell(headers.indexOfAny("idnoibo", "idmon", "internalid"))
                    if (internalId.isNotBlank() && !seenInternalIds.add(internalId)) { issues += ImportIssue(rowIndex + 1, "Trùng ID nội bộ của môn trong file. Dòng này đã được bỏ qua.", IssueSeverity.ERROR); continue }
                    // The name equals the code when the name cell is blank, so this skips rows
                    // that have neither.
                    if (code.isBlank() && name.isBlank()) continue
                    if (code.isBlank()) {
                        if (name.isBlank()) {
                            issues += ImportIssue(rowIndex + 1, "Thiếu cả tên và mã môn học.", IssueSeverity.ERROR)
                            continue
                        }
                        // Derive a temporary code from the subject name, numbered when already taken
                        val baseCode = normalize(name).uppercase().ifBlank { "MON" }
                        code = baseCode
                        var suffix = 2
                        while (seenCodes.contains(teacherExactKey(code))) { code = "$baseCode$suffix"; suffix++ }
                        issues += ImportIssue(rowIndex + 1, "Thiếu mã môn học; đã tạm tạo mã '$code' từ tên môn. Có thể sửa lại trong danh mục Môn học.", IssueSeverity.WARNING)
                    }
                    // For a derived code this add always succeeds, because the loop stopped on an
                    // unseen key.
                    if (!seenCodes.add(teacherExactKey(code))) { issues += ImportIssue(rowIndex + 1, "Trùng mã môn '$code' trong file.", IssueSeverity.ERROR); continue }
                    if (!seenNames.add(teacherExactKey(name))) { issues += ImportIssue(rowIndex + 1, "Trùng tên môn '$name' trong file.", IssueSeverity.ERROR); continue }
                    subjects += Subject(code = code, name = name).let { if (internalId.isBlank()) it else it.copy(id = internalId) }
                }
            }
        }
        if (subjects.isEmpty() && issues.none { it.severity == IssueSeverity.ERROR }) issues += ImportIssue(null, "File không có môn học nào.", IssueSeverity.WARNING)
        return SubjectImportResult(subjects, issues)
    }

    /**
     * A room does not require a campus. A blank campus in multi-campus mode is kept as "" with a
     * warning, while an unknown campus skips the row.
     */
    fun importRooms(path: Path, project: SchoolProject = SchoolProject()): RoomImportResult {
        val issues = mutableListOf<ImportIssue>()
        val rooms = mutableListOf<Room>()
        Files.newInputStream(path).use { input ->
            WorkbookFactory.create(input).use { workbook ->
                val sheet = workbook.firstOrNull { findRoomHeaderRow(it) != null }
                    ?: return RoomImportResult(emptyList(), listOf(ImportIssue(null, "Không tìm thấy các cột Mã phòng/Tên phòng.", IssueSeverity.ERROR)))
                val headerRow = findRoomHeaderRow(sheet)!!
                val headers = headerMap(headerRow)
                val seenCodes = linkedSetOf<String>()
                val seenNames = linkedSetOf<String>()
                val seenInternalIds = linkedSetOf<String>()
                for (rowIndex in headerRow.rowNum + 1..sheet.lastRowNum) {
                    val row = sheet.getRow(rowIndex) ?: continue
                    val code = row.cell(headers.indexOfAny("maphong", "maphonghoc", "maphongchucnang", "phong"))
                    val label = row.cell(headers.indexOfAny("tenphong", "tenphonghoc", "tenphongchucnang"))
                    val name = if (label.isBlank()) code else label
                    val internalId = row.cell(headers.indexOfAny("idnoibo", "idphong", "internalid"))
                    if (internalId.isNotBlank() && !seenInternalIds.add(internalId)) { issues += ImportIssue(rowIndex + 1, "Trùng ID nội bộ của phòng trong file. Dòng này đã được bỏ qua.", IssueSeverity.ERROR); continue }
                    if (code.isBlank() && name.isBlank()) continue
                    if (code.isBlank()) {
                        issues += ImportIssue(rowIndex + 1, "Thiếu mã phòng.", IssueSeverity.ERROR)
                        continue
                    }
                    if (!seenCodes.add(teacherExactKey(code))) { issues += ImportIssue(rowIndex + 1, "Trùng mã phòng '$code' trong file.", IssueSeverity.ERROR); continue }
                    if (!seenNames.add(teacherExactKey(name))) { issues += ImportIssue(rowIndex + 1, "Trùng tên phòng '$name' trong file.", IssueSeverity.ERROR); continue }
                    val campusId = resolveCampus(row.cell(headers.indexOfAny("coso", "phanhieu", "cosophanhieu", "diadiem")), project, rowIndex + 1, issues)
                        ?: continue
                    rooms += Room(code = code, name = name, campusId = campusId).let { if (internalId.isBlank()) it else it.copy(id = internalId) }
                }
            }
        }
        if (rooms.isEmpty() && issues.none { it.severity == IssueSeverity.ERROR }) issues += ImportIssue(null, "File không có phòng chức năng nào.", IssueSeverity.WARNING)
        return RoomImportResult(rooms, issues)
    }

    /**
     * Catalogs are copied into mutable lists so entries created for one row are found by later
     * rows of the same file. Created entries are returned separately, and the project's own lists
     * are not modified.
     */
    fun importAssignments(path: Path, project: SchoolProject): AssignmentImportResult {
        val issues = mutableListOf<ImportIssue>()
        val assignments = mutableListOf<TeachingAssignment>()
        val classes = project.classes.toMutableList()
        val subjects = project.subjects.toMutableList()
        val rooms = project.rooms.toMutableList()
        val teachers = project.teachers.toMutableList()
        val campuses = project.campuses.toMutableList()
        val createdClasses = mutableListOf<SchoolClass>()
        val createdSubjects = mutableListOf<Subject>()
        val createdRooms = mutableListOf<Room>()
        val createdTeachers = mutableListOf<Teacher>()
        val createdCampuses = mutableListOf<com.evvilor.tuantkb.domain.Campus>()
        val seen = linkedSetOf<String>()

        Files.newInputStream(path).use { input ->
            WorkbookFactory.create(input).use { workbook ->
                val sheet = workbook.firstOrNull { findAssignmentHeaderRow(it) != null }
                    ?: return AssignmentImportResult(
                        emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
                        emptyList(),
                        listOf(ImportIssue(null, "Không tìm thấy các cột Lớp học, Môn học, Giáo viên và Số tiết.", IssueSeverity.ERROR))
                    )
                val headerRow = findAssignmentHeaderRow(sheet)!!
                val headers = headerMap(headerRow)
                for (rowIndex in headerRow.rowNum + 1..sheet.lastRowNum) {
                    val row = sheet.getRow(rowIndex) ?: continue
                    val classToken = row.cell(headers.indexOfAny("lophoc", "lop"))
                    val subjectToken = row.cell(headers.indexOfAny("monhoc", "mon"))
                    val teacherToken = row.cell(headers.indexOfAny("giaovien", "magv", "gv"))
                    val roomToken = row.cell(headers.indexOfAny("phonghoc", "phongchucnang", "phong"))
                    val periodsToken = row.cell(headers.indexOfAny("sotiet", "tiet"))
                    val limitToken = row.cell(headers.indexOfAny("gioihan", "toidamoibuoi"))
                    // Room and limit alone do not make a row count as filled.
                    if (listOf(classToken, subjectToken, teacherToken, periodsToken).all { it.isBlank() }) continue
                    if (classToken.isBlank() || subjectToken.isBlank() || teacherToken.isBlank()) {
                        issues += ImportIssue(rowIndex + 1, "Thiếu Lớp học, Môn học hoặc Giáo viên.", IssueSeverity.ERROR)
                        continue
                    }
                    // "2,5" becomes 2, and "0.5" or "0" is rejected.
                    val periods = periodsToken.parsePositiveInt()
                    if (periods == null) {
                        issues += ImportIssue(rowIndex + 1, "Số tiết '$periodsToken' không hợp lệ.", IssueSeverity.ERROR)
                        continue
                    }
                    val requestedLimit = limitToken.parsePositiveInt()
                    // A blank limit defaults to 1, and an invalid one also becomes 1 with a
                    // warning. A limit above the period count is lowered to it, so 5 with 3
                    // periods gives 3.
                    val sessionLimit = when {
                        requestedLimit == null && limitToken.isNotBlank() -> {
                            issues += ImportIssue(rowIndex + 1, "Giới hạn '$limitToken' không hợp lệ; đã dùng 1.", IssueSeverity.WARNING)
                            1
                        }
                        requestedLimit == null -> 1
                        requestedLimit > periods -> {
                            issues += ImportIssue(rowIndex + 1, "Giới hạn lớn hơn số tiết; đã giảm về $periods.", IssueSeverity.WARNING)
                            periods
                        }
                        else -> requestedLimit
                    }

                    // singleOrNull is null both for no match and for several matches. The second
                    // lookup tells the two apart.
                    var schoolClass = classes.findCatalogMatches(classToken) { listOf(it.code, it.displayName) }.singleOrNull()
                    if (schoolClass == null) {
                        val exactClassMatches = classes.findCatalogMatches(classToken) { listOf(it.code, it.displayName) }
                        if (exactClassMatches.size > 1) {
                            issues += ImportIssue(rowIndex + 1, "Lớp '$classToken' bị mơ hồ, khớp nhiều lớp: ${exactClassMatches.joinToString { "${it.code} – ${it.displayName}" }}. Hãy dùng đúng mã lớp duy nhất.", IssueSeverity.ERROR)
                            continue
                        }
                        // The grade is the first run of digits anywhere in the token, so "Lop
                        // 10A2" gives 10.
                        val grade = Regex("\\d+").find(classToken)?.value?.toIntOrNull()
                        if (grade == null || grade !in project.school.schoolType.grades) {
                            issues += ImportIssue(rowIndex + 1, "Không nhận diện được khối của lớp '$classToken'.", IssueSeverity.ERROR)
                            continue
                        }
                        // A new class needs a campus, and in multi-campus mode the assignment file
                        // cannot supply one.
                        if (project.school.multipleCampuses) {
                            issues += ImportIssue(rowIndex + 1, "Lớp '$classToken' chưa có trong danh mục lớp. Hãy nhập lớp kèm Cơ sở/Phân hiệu ở Bước 1 trước khi nhập PCGD.", IssueSeverity.ERROR)
                            continue
                        }
                        // With zero or several campuses the new class goes to "main".
                        val campusId = campuses.singleOrNull()?.id ?: "main"
                        schoolClass = SchoolClass(code = classToken, grade = grade, campusId = campusId).also {
                            classes += it; createdClasses += it
                        }
                        issues += ImportIssue(rowIndex + 1, "Đã tự tạo lớp '$classToken'.", IssueSeverity.INFO)
                    }

                    // Catches catalog classes whose grade lies outside the selected school type.
                    if (schoolClass.grade !in project.school.schoolType.grades) {
                        issues += ImportIssue(rowIndex + 1, "Khối của lớp '$classToken' không thuộc cấp học đã chọn.", IssueSeverity.ERROR)
                        continue
                    }

                    val subjectMatches = subjects.findCatalogMatches(subjectToken) { listOf(it.code, it.name) }
                    var subject = if (subjectMatches.size == 1) subjectMatches.single() else null
                    if (subject == null && subjectMatches.size > 1) {
                        issues += ImportIssue(rowIndex + 1, "Môn '$subjectToken' bị mơ hồ, khớp nhiều môn: ${subjectMatches.joinToString { "${it.code} – ${it.name}" }}. Hãy dùng đúng mã môn duy nhất.", IssueSeverity.ERROR)
                        continue
                    }
                    if (subject == null) {
                        // The new subject uses the token as both its code and its name.
                        subject = Subject(code = subjectToken, name = subjectToken).also {
                            subjects += it; createdSubjects += it
                        }
                        issues += ImportIssue(rowIndex + 1, "Đã tự tạo môn '$subjectToken'.", IssueSeverity.INFO)
                    }

                    // Several teachers may share one row, separated by ',', ';' or '+'
                    val teacherIds = teacherToken.split(',', ';', '+')
                        .map { it.trim() }.filter { it.isNotBlank() }.mapNotNull { reference ->
                            val matches = findTeachers(reference, teachers)
                            // An ambiguous reference is reported and dropped, but the row still
                            // goes on with any other teachers it lists. An unmatched reference
                            // creates a teacher that later references can then find.
                            when {
                                matches.singleOrNull() != null -> matches.single().id
                                matches.size > 1 -> {
                                    issues += ImportIssue(rowIndex + 1, "Tên giáo viên '$reference' bị mơ hồ, khớp nhiều người: ${matches.joinToString { "${it.timetableName} – ${it.fullName}" }}. Hãy dùng đúng Tên TKB hoặc Mã GV duy nhất.", IssueSeverity.ERROR)
                                    null
                                }
                                else -> {
                                    val created = createTeacherFromReference(reference, teachers)
                                    teachers += created
                                    createdTeachers += created
                                    issues += ImportIssue(rowIndex + 1, "Đã tự tạo giáo viên '${created.timetableName}' từ PCGD. Có thể bổ sung họ tên/mã đầy đủ ở Bước 1.", IssueSeverity.INFO)
                                    created.id
                                }
                            }
                        }.distinct()
                    // A row with no resolved teacher is dropped.
                    if (teacherIds.isEmpty()) continue

                    var room = if (roomToken.isBlank()) null else {
                        val roomMatches = rooms.findCatalogMatches(roomToken) { listOf(it.code, it.name) }
                        when {
                            roomMatches.singleOrNull() != null -> roomMatches.single()
                            roomMatches.size > 1 -> {
                                issues += ImportIssue(rowIndex + 1, "Phòng chức năng '$roomToken' bị mơ hồ, khớp nhiều phòng chức năng: ${roomMatches.joinToString { "${it.code} – ${it.name}" }}. Hãy dùng đúng mã phòng duy nhất.", IssueSeverity.ERROR)
                                null
                            }
                            else -> Room(code = roomToken, name = roomToken, campusId = schoolClass.campusId).also {
                                rooms += it; createdRooms += it
                                issues += ImportIssue(rowIndex + 1, "Đã tự tạo phòng '$roomToken'.", IssueSeverity.INFO)
                            }
                        }
                    }
                    // An ambiguous room drops the whole row instead of importing it without a
                    // room.
                    if (roomToken.isNotBlank() && room == null) continue

                    // Teacher ids are sorted, so "Lan+Hoa" and "Hoa+Lan" give the same key.
                    // Periods and limit are not part of the key, so a second row that differs only
                    // in them is dropped as a duplicate.
                    val key = listOf(schoolClass.id, subject.id, teacherIds.sorted().joinToString(","), room?.id.orEmpty()).joinToString("|")
                    if (!seen.add(key)) {
                        issues += ImportIssue(rowIndex + 1, "Phân công bị trùng; dòng này đã được bỏ qua.", IssueSeverity.WARNING)
                        continue
                    }
                    // This is only a warning, and the assignment is still added.
                    if (room != null && room.campusId != schoolClass.campusId) {
                        issues += ImportIssue(rowIndex + 1, "Phòng chức năng '$roomToken' đang thuộc cơ sở khác lớp '$classToken'; vẫn nhập PCGD, người dùng có thể chỉnh ở Bước 1.", IssueSeverity.WARNING)
                    }
                    assignments += TeachingAssignment(
                        classId = schoolClass.id,
                        subjectId = subject.id,
                        teacherIds = teacherIds,
                        roomId = room?.id,
                        periodsPerWeek = periods,
                        maxPerSession = sessionLimit
                    )
                }
            }
        }
        return AssignmentImportResult(assignments, createdClasses, createdSubjects, createdRooms, createdTeachers, createdCampuses, issues)
    }

    // A reference of the form "short – full" (or "short | full") gives both names; otherwise the whole text is used for both
    private fun createTeacherFromReference(reference: String, existingTeachers: List<Teacher>): Teacher {
        // Example: "Lan – Nguyễn Thị Lan" gives short name "Lan" and full name "Nguyễn Thị Lan". A
        // plain hyphen is not a separator, and "Lan" on its own is used for both names.
        val value = reference.trim().replace(Regex("\\s+"), " ")
        val tokens = value.split(Regex("\\s*[–|]\\s*"), limit = 2)
        val shortName = if (tokens.size == 2 && tokens[0].isNotBlank() && tokens[1].isNotBlank()) tokens[0].trim() else value
        val fullName = if (tokens.size == 2 && tokens[0].isNotBlank() && tokens[1].isNotBlank()) tokens[1].trim() else value
        val baseCode = shortName.ifBlank { suggestedTeacherShortName(fullName) }
        var code = baseCode
        var suffix = 2
        // Only the code is made unique, checked against a list that already holds teachers created
        // earlier in this import, so a taken "Lan" gives "Lan2". The short name is left as it is.
        while (existingTeachers.any { teacherExactKey(it.code) == teacherExactKey(code) }) {
            code = "$baseCode$suffix"; suffix++
        }
        return Teacher(code = code, fullName = fullName, shortName = shortName, unavailableSlots = emptyList())
    }

    /**
     * A teacher header is either a full-name column or a family-name column together with "ten".
     */
    private fun findTeacherHeaderRow(sheet: Sheet): Row? = (0..minOf(sheet.lastRowNum, 20)).firstNotNullOfOrNull { index ->
        val row = sheet.getRow(index) ?: return@firstNotNullOfOrNull null
        val headers = headerMap(row).keys
        if (headers.any { it in setOf("hovaten", "hoten", "hotengiaovien", "tengiaovien") } ||
            (headers.any { it in setOf("hodem", "ho") } && headers.contains("ten"))
        ) row else null
    }

    private fun findClassHeaderRow(sheet: Sheet): Row? = findHeaderRow(sheet, listOf(setOf("malop", "malophoc", "tenlop", "tenlophoc")))
    /**
     * Subjects need both a code column and a name column.
     */
    private fun findSubjectHeaderRow(sheet: Sheet): Row? = findHeaderRow(sheet, listOf(setOf("mamon", "mamonhoc"), setOf("tenmon", "tenmonhoc")))
    private fun findRoomHeaderRow(sheet: Sheet): Row? = findHeaderRow(sheet, listOf(setOf("maphong", "maphonghoc", "maphongchucnang", "phong")))
    private fun findAssignmentHeaderRow(sheet: Sheet): Row? = findHeaderRow(sheet, listOf(setOf("lophoc", "lop"), setOf("monhoc", "mon"), setOf("giaovien", "magv", "gv"), setOf("sotiet", "tiet")))

    // Searches the first 21 rows for one that has at least one header from every required group
    private fun findHeaderRow(sheet: Sheet, requiredGroups: List<Set<String>>): Row? = (0..minOf(sheet.lastRowNum, 20)).firstNotNullOfOrNull { index ->
        val row = sheet.getRow(index) ?: return@firstNotNullOfOrNull null
        val headers = headerMap(row).keys
        if (requiredGroups.all { group -> group.any { it in headers } }) row else null
    }

    /**
     * Keys are normalized header text, so "Họ và tên" becomes "hovaten" and "Mã GV" becomes
     * "magv". When two columns normalize to the same key, the later column wins.
     */
    private fun headerMap(row: Row): Map<String, Int> = buildMap {
        row.forEach { cell ->
            val key = normalize(row.cell(cell.columnIndex))
            if (key.isNotBlank()) put(key, cell.columnIndex)
        }
    }

    /**
     * Candidates are tried in the order given, so the first listed name wins regardless of column
     * position.
     */
    private fun Map<String, Int>.indexOfAny(vararg candidates: String): Int? = candidates.firstNotNullOfOrNull { this[it] }

    /**
     * A null index, meaning the column is absent, reads as "". Otherwise the value is the trimmed
     * text DataFormatter shows for the cell.
     */
    private fun Row.cell(columnIndex: Int?): String =
        if (columnIndex == null) "" else formatter.formatCellValue(getCell(columnIndex)).trim()

    /**
     * A decimal comma is accepted, and fractions are truncated toward zero: "2,5" gives 2, and
     * "0.5" gives 0 and so null. Zero, negatives and non-numbers also give null.
     */
    private fun String.parsePositiveInt(): Int? = replace(',', '.').toDoubleOrNull()?.toInt()?.takeIf { it > 0 }

    // Exact-key matches first; the accent-insensitive key is only tried when the reference itself has no accents
    private fun <T> List<T>.findCatalogMatches(reference: String, candidates: (T) -> List<String>): List<T> {
        // Every strict match is returned, so callers treat more than one as ambiguous.
        val strictKey = teacherExactKey(reference)
        if (strictKey.isBlank()) return emptyList()
        val strict = filter { item -> candidates(item).any { it.isNotBlank() && teacherExactKey(it) == strictKey } }
        if (strict.isNotEmpty()) return strict
        if (!canUseAccentInsensitiveFallback(reference)) return emptyList()
        val relaxedKey = teacherReferenceKey(reference)
        return filter { item -> candidates(item).any { it.isNotBlank() && teacherReferenceKey(it) == relaxedKey } }
    }

    /**
     * Besides the short name, the codes and the full name, a teacher also matches on the last word
     * of the full name. Two teachers named "… Lan" therefore both match "Lan".
     */
    private fun findTeachers(reference: String, teachers: List<Teacher>): List<Teacher> {
        val strictKey = teacherExactKey(reference)
        if (strictKey.isBlank()) return emptyList()
        val exact = teachers.filter { teacher ->
            val given = teacher.fullName.trim().split(Regex("\\s+")).lastOrNull().orEmpty()
            listOf(teacher.shortName, teacher.code, teacher.secondaryCode, teacher.fullName, given)
                .any { it.isNotBlank() && teacherExactKey(it) == strictKey }
        }.distinctBy { it.id }
        if (exact.isNotEmpty()) return exact
        // A reference like "Lan2" picks the second teacher whose given name is "Lan"
        val match = Regex("^(.*?)(\\d+)$").matchEntire(reference.trim())
        val baseToken = match?.groupValues?.get(1)?.trim().orEmpty()
        val ordinal = match?.groupValues?.get(2)?.toIntOrNull()
        if (baseToken.isNotBlank() && ordinal != null) {
            teachers.filter { teacher ->
                val given = teacher.fullName.trim().split(Regex("\\s+")).lastOrNull().orEmpty()
                teacherExactKey(given) == teacherExactKey(baseToken)
            }.getOrNull(ordinal - 1)?.let { return listOf(it) }
        }
        // The fallback runs only when the reference's exact key is non-blank and equal to its
        // reference key.
        if (!canUseAccentInsensitiveFallback(reference)) return emptyList()
        val relaxedKey = teacherReferenceKey(reference)
        return teachers.filter { teacher ->
            val given = teacher.fullName.trim().split(Regex("\\s+")).lastOrNull().orEmpty()
            listOf(teacher.shortName, teacher.code, teacher.secondaryCode, teacher.fullName, given)
                .any { it.isNotBlank() && teacherReferenceKey(it) == relaxedKey }
        }.distinctBy { it.id }
    }

    private fun canUseAccentInsensitiveFallback(reference: String): Boolean {
        val exact = teacherExactKey(reference)
        return exact.isNotBlank() && exact == teacherReferenceKey(reference)
    }

    // Header key: accents removed, lower case, only ASCII letters and digits kept
    private fun normalize(value: String): String {
        // "đ" is replaced by hand because NFD does not split it into d plus a mark, so removing
        // marks alone would keep it.
        val withoutMarks = Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
            .replace("đ", "d", ignoreCase = true)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase()
        // Example: "Số tiết" becomes "sotiet" and "Mã GV 2" becomes "magv2".
        return withoutMarks.replace("[^a-z0-9]+".toRegex(), "")
    }
}
