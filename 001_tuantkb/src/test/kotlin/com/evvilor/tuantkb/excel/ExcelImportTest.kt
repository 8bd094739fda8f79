/*
 * Feeds small one-sheet workbooks from TestProjects.xlsx into ExcelImporter and checks which rows
 * are accepted and which are reported. Row numbers count the header as row 1. Assignment imports
 * match cell text against a given project, and the tests cover both an existing project and an
 * empty one.
 */
package com.evvilor.tuantkb.excel

import com.evvilor.tuantkb.TestProjects
import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.SchoolProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ExcelImportTest {
    @TempDir
    lateinit var dir: Path
    private val importer = ExcelImporter()

    private fun xlsx(name: String, vararg rows: List<Any>): Path = TestProjects.xlsx(dir, name, *rows)

    /**
     * Keeps only ERROR issues and reduces them to their row numbers.
     */
    private fun errorRows(issues: List<com.evvilor.tuantkb.domain.ImportIssue>) = issues.filter { it.severity == IssueSeverity.ERROR }.map { it.row }

    @Test
    fun `catalogs come in and a row missing a required cell is reported with its row number`() {
        // Row 3 has no full name, so only An is imported and that row is reported.
        val teachers = importer.importTeachers(xlsx("gv.xlsx", listOf("TT", "Họ và tên", "Tên TKB", "Mã GV"), listOf(1, "Nguyễn Văn An", "An", "GV01"), listOf(2, "", "Binh", "GV02")))
        assertEquals(listOf("An"), teachers.teachers.map { it.shortName })
        assertEquals(listOf(3), errorRows(teachers.issues))

        // "6a" comes back as code "6A", and the row with an empty name is reported as row 3.
        val classes = importer.importClasses(xlsx("lop.xlsx", listOf("Tên lớp", "Khối học"), listOf("6a", 6), listOf("", 7)))
        assertEquals(listOf("6A" to 6), classes.classes.map { it.code to it.grade })
        assertEquals(listOf(3), errorRows(classes.issues))

        // The fully blank row adds no subject. Its issues are not checked here.
        val subjects = importer.importSubjects(xlsx("mon.xlsx", listOf("Mã môn", "Tên môn"), listOf("TOAN", "Toán"), listOf("", "")))
        assertEquals(listOf("TOAN"), subjects.subjects.map { it.code })

        // A room without a code is reported on row 3 even though it has a name.
        val rooms = importer.importRooms(xlsx("phong.xlsx", listOf("Mã phòng", "Tên phòng"), listOf("LAB", "Phòng thí nghiệm"), listOf("", "Phòng máy")))
        assertEquals(listOf("LAB"), rooms.rooms.map { it.code })
        assertEquals(listOf(3), errorRows(rooms.issues))
    }

    @Test
    fun `assignments are matched against the project and an unknown class is reported`() {
        val single = TestProjects.school()
        val project = single.copy(school = single.school.copy(multipleCampuses = true))
        // Row 3 names class 9Z, which the project lacks. It is reported as an error rather than
        // creating a class.
        val result = importer.importAssignments(
            xlsx(
                "pcgd.xlsx",
                listOf("TT", "Lớp học", "Môn học", "Giáo viên", "Phòng chức năng", "Số tiết", "Giới hạn"),
                listOf(1, "6A", "TOAN", "An", "", 4, 2),
                listOf(2, "9Z", "VAN", "Binh", "", 3, 1),
            ),
            project,
        )
        val assignment = result.assignments.single()
        assertEquals(listOf("6A", "TOAN", "An"), listOf(assignment.classId, assignment.subjectId, assignment.teacherIds.single()))
        // "Số tiết" fills periodsPerWeek and "Giới hạn" fills maxPeriodsPerSession.
        assertEquals(4 to 2, assignment.periodsPerWeek to assignment.maxPeriodsPerSession)
        assertTrue(result.createdClasses.isEmpty())
        assertEquals(listOf(3), errorRows(result.issues))
        // The result names the sheet it read, which is "DS" from TestProjects.xlsx.
        assertEquals("DS", result.sheetName)
    }

    @Test
    fun `a teacher created from a split reference is matched again on later rows`() {
        val header = listOf("TT", "Lớp học", "Môn học", "Giáo viên", "Phòng chức năng", "Số tiết", "Giới hạn")
        // The project is empty, and the two rows name the same teacher with an en dash and with a
        // pipe. The first row creates the teacher, and the second must match it.
        val result = importer.importAssignments(
            xlsx("pcgd-moi.xlsx", header, listOf(1, "6A", "TOAN", "An – Nguyễn Văn An", "", 4, 2), listOf(2, "6B", "TOAN", "An | Nguyễn Văn An", "", 4, 2)),
            SchoolProject(),
        )
        val teacher = result.createdTeachers.single()
        // The text before the separator becomes the code, and the text after it becomes the full
        // name.
        assertEquals(listOf("An", "Nguyễn Văn An"), listOf(teacher.code, teacher.fullName))
        assertEquals(listOf(teacher.id, teacher.id), result.assignments.map { it.teacherIds.single() })
    }
}
