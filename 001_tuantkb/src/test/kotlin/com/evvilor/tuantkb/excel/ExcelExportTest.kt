/*
 * Writes workbooks with ExcelExporter and reads them back either through ExcelImporter or as raw
 * cell text through sheets(). The catalog, template and assignment tests show that each template
 * imports as empty and each export imports back to the same data. The timetable and report tests
 * check the expected sheet names and cell texts. All files go to a fresh temporary directory, and
 * several exports overwrite the same path in turn.
 */
package com.evvilor.tuantkb.excel

import com.evvilor.tuantkb.TestProjects
import com.evvilor.tuantkb.TestProjects.at
import com.evvilor.tuantkb.domain.AssignmentImportResult
import com.evvilor.tuantkb.domain.ImportIssue
import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.Room
import com.evvilor.tuantkb.domain.TimetableSessionScope
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ExcelExportTest {
    @TempDir
    lateinit var dir: Path
    private val exporter = ExcelExporter()
    private val importer = ExcelImporter()
    /**
     * 6A TOAN and 6B VAN share day 2, period 1 with different teachers, and 7A ANH sits on day 3,
     * period 2.
     */
    private val project = TestProjects.school().copy(
        rooms = listOf(Room(id = "lab", code = "LAB", name = "Phòng thí nghiệm")),
        placements = listOf(at("6A-TOAN", 2, 1), at("6B-VAN", 2, 1), at("7A-ANH", 3, 2)),
    )

    /** Every cell text of every sheet, by sheet name. */
    private fun sheets(path: Path): Map<String, List<String>> = Files.newInputStream(path).use { input ->
        WorkbookFactory.create(input).use { workbook ->
            workbook.associate { sheet -> sheet.sheetName to sheet.flatMap { row -> row.map { DataFormatter().formatCellValue(it) } }.filter { it.isNotBlank() } }
        }
    }

    @Test
    fun `templates and catalogs are read back by the importer`() {
        // Each export below overwrites this one path before it is read back.
        val path = dir.resolve("x.xlsx")
        exporter.exportTeacherTemplate(path)
        // A template holds headers only, so importing it yields no teachers.
        assertTrue(importer.importTeachers(path).teachers.isEmpty())
        exporter.exportTeacherCatalog(project, path)
        // Full names and ids must return in the same order.
        assertEquals(project.teachers.map { it.fullName to it.id }, importer.importTeachers(path).teachers.map { it.fullName to it.id })

        exporter.exportClassTemplate(path, project)
        assertTrue(importer.importClasses(path, project).classes.isEmpty())
        exporter.exportClassCatalog(project, path)
        assertEquals(project.classes.map { it.code to it.grade }, importer.importClasses(path, project).classes.map { it.code to it.grade })

        exporter.exportSubjectTemplate(path)
        assertTrue(importer.importSubjects(path).subjects.isEmpty())
        exporter.exportSubjectCatalog(project, path)
        assertEquals(project.subjects.map { it.code }, importer.importSubjects(path).subjects.map { it.code })

        exporter.exportRoomTemplate(path, project)
        assertTrue(importer.importRooms(path, project).rooms.isEmpty())
        exporter.exportRoomCatalog(project, path)
        assertEquals(listOf("LAB" to "Phòng thí nghiệm"), importer.importRooms(path, project).rooms.map { it.code to it.name })

        // Every layout must round-trip. The importer reports which layout's sheet it read, and the
        // layout name labels a failure.
        AssignmentTemplateLayout.entries.forEach { layout ->
            exporter.exportAssignmentTemplate(project, path, layout)
            assertTrue(importer.importAssignments(path, project).assignments.isEmpty(), layout.name)
            exporter.exportAssignments(project, path, layout)
            val back = importer.importAssignments(path, project)
            assertEquals(layout.sheetName, back.sheetName)
            // Compared as sets, so row order may differ between layouts.
            assertEquals(
                project.assignments.map { listOf(it.classId, it.subjectId, it.teacherIds, it.periodsPerWeek) }.toSet(),
                back.assignments.map { listOf(it.classId, it.subjectId, it.teacherIds, it.periodsPerWeek) }.toSet(),
            )
        }
    }

    @Test
    fun `timetable exports hold the placed lessons`() {
        val byClass = dir.resolve("lop.xlsx")
        exporter.exportByClass(project, byClass)
        val classSheets = sheets(byClass)
        // One sheet per class, in class order, named "Lớp " followed by the class code.
        assertEquals(listOf("Lớp 6A", "Lớp 6B", "Lớp 7A"), classSheets.keys.toList())
        // A class sheet cell reads as the subject code and the teacher's short name, joined by " -
        // ".
        assertTrue("TOAN - An" in classSheets.getValue("Lớp 6A"))

        val school = dir.resolve("truong.xlsx")
        exporter.exportWholeSchoolByTeacher(project, school, TimetableSessionScope.MORNING)
        // All three placements are morning lessons, so all three appear in the morning
        // whole-school sheet.
        assertTrue(sheets(school).getValue("TKB_TOAN_TRUONG_S").containsAll(listOf("TOAN - An", "VAN - Binh", "ANH - Chi")))

        val full = dir.resolve("full.xlsx")
        exporter.exportFullData(project, full)
        val all = sheets(full)
        // The class sheet shows subject and teacher, and the teacher sheet shows subject and
        // class.
        assertTrue("TOAN - An" in all.getValue("TKB_LOP_S"))
        assertTrue("TOAN - 6A" in all.getValue("TKB_GV_S"))
        // No sheet whose name starts with TKB_PHONGHOC_C is written for this project.
        assertTrue(all.keys.none { it.startsWith("TKB_PHONGHOC_C") })
        // With includeTeachers set to false, every TKB_GV sheet is left out. This overwrites the
        // same file.
        exporter.exportFullData(project, full, includeTeachers = false)
        assertTrue(sheets(full).keys.none { it.startsWith("TKB_GV") })
    }

    @Test
    fun `reports of an import and of a solve are written`() {
        val report = dir.resolve("loi_pcgd.xlsx")
        val issue = ImportIssue(4, "Lớp '9Z' chưa có trong danh mục lớp.", IssueSeverity.ERROR)
        // The report must carry the source sheet name, the row number as text and the message.
        exporter.exportAssignmentImportReport(report, AssignmentImportResult(emptyList(), emptyList(), emptyList(), emptyList(), issues = listOf(issue), sheetName = "PCGD"))
        assertTrue(sheets(report).getValue("LỖI_PCGD").containsAll(listOf("PCGD", "4", issue.message)))

        val source = dir.resolve("lop.xlsx")
        // The source sheet has a header and one blank class cell. The issue is reported on its row
        // 2.
        XSSFWorkbook().use { wb ->
            wb.createSheet("DS").apply { createRow(0).createCell(0).setCellValue("Tên lớp"); createRow(1).createCell(0).setCellValue("") }
            Files.newOutputStream(source).use(wb::write)
        }
        val errors = dir.resolve("lop_loi.xlsx")
        // The error workbook is built from the source file, the issues and the project.
        exporter.exportImportErrorWorkbook(source, errors, listOf(ImportIssue(2, "Thiếu mã lớp.", IssueSeverity.ERROR)), project)
        assertTrue(sheets(errors).getValue("LỖI_NHẬP").contains("Thiếu mã lớp."))

        val diagnostics = dir.resolve("chan_doan.xlsx")
        // One diagnostic row is enough to check that its cells reach the fixed sheet.
        exporter.exportSolveDiagnostics(listOf(SolveDiagnosticExportRow("TOAN", "An", "6A", 2, "Giáo viên bận", 20, "chặn 20/25 ô", "Nới ràng buộc", "Bỏ ô nghỉ")), diagnostics)
        assertTrue(sheets(diagnostics).getValue("Chẩn đoán chưa xếp").containsAll(listOf("TOAN", "6A", "Giáo viên bận", "Bỏ ô nghỉ")))
    }
}
