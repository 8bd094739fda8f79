package com.evvilor.tuantkb.excel

import androidx.compose.runtime.internal.StabilityInferred
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.campusName
import com.evvilor.tuantkb.domain.timetableName
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.max
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

@StabilityInferred(parameters = 1)
class ExcelExporter {
    private fun exportAssignmentWorkbook(
        project: SchoolProject,
        destination: Path,
        includeAssignments: Boolean,
        layout: AssignmentTemplateLayout
    ) {
        XSSFWorkbook().use { workbook ->
            val styles = ImportTemplateStyles(workbook)
            val headers = layout.headers
            val maxGeneratedRows = if (includeAssignments) project.assignments.size else 0
            // At least 1000 blank rows are always created, even with no assignments, so the
            // template's styling and drop-down lists cover rows a user fills in later. With 1200
            // assignments the grid grows to 1200 rows.
            val reservedRows = max(maxGeneratedRows, 1000)
            val sheet = workbook.createSheet(layout.sheetName)
            val widths = listOf(5, 11, 13, 13, 13, 13, 13, 28)
            createImportGrid(sheet, headers, widths, reservedRows, styles)

            if (includeAssignments) {
                project.assignments.forEachIndexed { index, assignment ->
                    val schoolClass = project.classes.firstOrNull { it.id == assignment.classId }
                    val subject = project.subjects.firstOrNull { it.id == assignment.subjectId }
                    // Teacher ids with no matching teacher are dropped. A missing class, subject
                    // or room leaves its cell empty.
                    val teachers = assignment.teacherIds.mapNotNull { teacherId ->
                        project.teachers.firstOrNull { it.id == teacherId }?.timetableName
                    }
                    val room = project.rooms.firstOrNull { it.id == assignment.roomId }
                    val valuesByHeader = mapOf(
                        "TT" to (index + 1).toString(),
                        "Lớp học" to (schoolClass?.code.orEmpty()),
                        "Cơ sở/Phân hiệu" to (schoolClass?.let { project.campusName(it.campusId) }.orEmpty()),
                        "Môn học" to (subject?.code.orEmpty()),
                        "Giáo viên" to teachers.joinToString(", "),
                        "Phòng chức năng" to (room?.code.orEmpty()),
                        "Số tiết" to assignment.periodsPerWeek.toString(),
                        "Giới hạn" to assignment.maxPeriodsPerSession.toString()
                    )
                    // Cells follow the layout's header order. A header with no entry in the map
                    // gets an empty string.
                    val values = headers.map { valuesByHeader[it].orEmpty() }
                    // The row and its cells already exist because the grid holds at least as many
                    // rows as there are assignments and one cell per header.
                    val row = sheet.getRow(index + 1)
                    values.forEachIndexed { column, value -> row.getCell(column).setCellValue(value) }
                }
            }

            val catalog = createAssignmentCatalog(workbook, project)
            addFormulaValidation(sheet, "CLASS", 1, reservedRows, headers.indexOf("Lớp học"))
            addFormulaValidation(sheet, "SUBJECT", 1, reservedRows, headers.indexOf("Môn học"))
            addFormulaValidation(sheet, "TEACHER", 1, reservedRows, headers.indexOf("Giáo viên"))
            addFormulaValidation(sheet, "ROOM", 1, reservedRows, headers.indexOf("Phòng chức năng"))
            workbook.setSheetHidden(workbook.getSheetIndex(catalog), false)
            // Writing happens before `use` closes the workbook. An existing file at the
            // destination is replaced.
            Files.newOutputStream(destination).use(workbook::write)
        }
    }

    private fun createImportGrid(
        sheet: XSSFSheet,
        headers: List<String>,
        widths: List<Int>,
        blankRows: Int,
        styles: ImportTemplateStyles
    ) {
        sheet.createRow(0).apply {
            heightInPoints = 17.45f
            headers.forEachIndexed { index, value ->
                createCell(index).apply {
                    setCellValue(value)
                    cellStyle = styles.header
                }
            }
        }
        repeat(blankRows) { rowNumber ->
            sheet.createRow(rowNumber + 1).apply {
                heightInPoints = 17.45f
                repeat(headers.size) { column ->
                    // The first column and the last two columns are centred.
                    createCell(column).cellStyle = if (column == 0 || column >= headers.lastIndex - 1) {
                        styles.center
                    } else {
                        styles.body
                    }
                }
            }
        }
        // Column width is set in 1/256ths of a character width, so 28 becomes 7168.
        widths.forEachIndexed { index, width -> sheet.setColumnWidth(index, width * 256) }
        sheet.createFreezePane(0, 1)
        // The header row is repeated at the top of every printed page.
        sheet.repeatingRows = CellRangeAddress(0, 0, -1, -1)
        sheet.isDisplayGridlines = false
        sheet.printSetup.landscape = true
        sheet.setMargin(Sheet.LeftMargin, 0.25)
        sheet.setMargin(Sheet.RightMargin, 0.25)
        sheet.setMargin(Sheet.TopMargin, 0.25)
        sheet.setMargin(Sheet.BottomMargin, 0.25)
    }

    private fun createClassCatalog(workbook: XSSFWorkbook, sheet: XSSFSheet, lastRow: Int, project: SchoolProject) {
        val catalog = workbook.createSheet("DM")
        val grades = project.school.schoolType.grades.map(Int::toString)
        val sessions = listOf("Buổi sáng", "Buổi chiều", "2 buổi")
        grades.forEachIndexed { index, value -> catalog.createRow(index).createCell(0).setCellValue(value) }
        // The offset leaves one blank row between the two lists. With 4 grades, those fill rows
        // 0–3, row 4 stays blank and sessions fill rows 5–7.
        val sessionStart = grades.size + 2
        sessions.forEachIndexed { index, value ->
            catalog.getOrCreateRow(sessionStart + index).createCell(0).setCellValue(value)
        }
        // These bounds are one more than the zero-based row indexes written above.
        defineName(workbook, "KHOIHOC", catalog.sheetName, 1, grades.size)
        defineName(workbook, "BUOIHOC", catalog.sheetName, sessionStart + 1, sessionStart + sessions.size)
        addFormulaValidation(sheet, "KHOIHOC", 1, lastRow, 2)
        addFormulaValidation(sheet, "BUOIHOC", 1, lastRow, 3)
        // The catalog is hidden but still feeds the drop-down lists through the defined names.
        workbook.setSheetHidden(workbook.getSheetIndex(catalog), true)
    }
}
