package com.evvilor.tuantkb.excel

import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.timetableName
import java.nio.file.Files
import java.nio.file.Path
import org.apache.poi.ss.util.CellRangeAddressList
import org.apache.poi.xssf.usermodel.XSSFRow
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class ExcelExporter {

    // Builds the "DM" sheet holding the named lists used by the assignment sheet's drop-downs.
    private fun createAssignmentCatalog(workbook: XSSFWorkbook, project: SchoolProject): XSSFSheet {
        val dm = workbook.createSheet("DM")
        var row = 0

        row = writeCatalog(workbook, dm, "CLASS", project.classes.sortedBy { it.code }.map { it.code }, row)
        // Each catalog starts below the previous one, so the row count must be carried forward in
        // this order.
        row++
        row = writeCatalog(workbook, dm, "TEACHER", project.teachers.sortedBy { it.timetableName }.map { it.timetableName }, row)
        row++
        row = writeCatalog(workbook, dm, "SUBJECT", project.subjects.sortedBy { it.code }.map { it.code }, row)
        row++
        writeCatalog(workbook, dm, "ROOM", project.rooms.sortedBy { it.code }.map { it.code }, row)
        // Width is in 1/256 of a character, so 5632 gives about 22 characters.
        dm.setColumnWidth(0, 5632)
        return dm
    }

    private fun writeCatalog(
        workbook: XSSFWorkbook,
        sheet: XSSFSheet,
        name: String,
        values: List<String>,
        startRow: Int
    ): Int {
        // An empty list still writes one blank cell so the named range covers at least one row and
        // stays a valid reference.
        val actualValues = values.ifEmpty { listOf("") }
        actualValues.forEachIndexed { index, value ->
            getOrCreateRow(sheet, startRow + index).createCell(0).setCellValue(value)
        }
        val sheetName = sheet.sheetName  // actual name in workbook ("DM")
        // Defined names use 1-based rows while POI rows are 0-based. With startRow 0 and three
        // values, rows 0..2 are written and the name refers to $A$1:$A$3.
        defineName(workbook, name, sheetName, startRow + 1, startRow + actualValues.size)
        // The caller increments this to leave one blank separator row, so the next catalog starts
        // after a gap.
        return startRow + actualValues.size
    }

    private fun defineName(
        workbook: XSSFWorkbook,
        name: String,
        sheetName: String,
        firstRow: Int,
        lastRow: Int
    ) {
        workbook.createName().apply {
            nameName = name
            // The sheet name is quoted so the reference stays valid if the name contains spaces.
            refersToFormula = "'$sheetName'!\$A\$$firstRow:\$A\$$lastRow"
        }
    }

    private fun addFormulaValidation(
        sheet: XSSFSheet,
        formula: String,
        firstRow: Int,
        lastRow: Int,
        column: Int
    ) {
        // A negative column means there is no target column, so no validation is added.
        if (column < 0) return
        val helper = sheet.dataValidationHelper
        val validation = helper.createValidation(
            helper.createFormulaListConstraint(formula),
            CellRangeAddressList(firstRow, lastRow, column, column)
        )
        // Blank cells pass validation, and other values not in the list are rejected with an error
        // box.
        validation.setEmptyCellAllowed(true)
        validation.setShowErrorBox(true)
        sheet.addValidationData(validation)
    }

    private fun addExplicitValidation(
        sheet: XSSFSheet,
        values: Array<String>,
        firstRow: Int,
        lastRow: Int,
        column: Int
    ) {
        val helper = sheet.dataValidationHelper
        val validation = helper.createValidation(
            helper.createExplicitListConstraint(values),
            CellRangeAddressList(firstRow, lastRow, column, column)
        )
        validation.setEmptyCellAllowed(true)
        sheet.addValidationData(validation)
    }

    private fun getOrCreateRow(sheet: XSSFSheet, index: Int): XSSFRow {
        return sheet.getRow(index) ?: sheet.createRow(index)
    }

    fun exportFullData(
        project: SchoolProject,
        destination: Path,
        includeClasses: Boolean = true,
        includeTeachers: Boolean = true,
        includeRooms: Boolean = true
    ) {
        // Both checks run before any workbook is built, so invalid input writes no file.
        require(includeClasses || includeTeachers || includeRooms) { "Chọn ít nhất một đối tượng xuất." }
        require(project.placements.isNotEmpty()) { "Chưa có thời khóa biểu để xuất." }
        XSSFWorkbook().use { workbook ->
            val styles = Styles(workbook)
            val index = ExportIndex(project)
            createSummarySheet(workbook, project, styles)
            createPcgdReferenceSheet(workbook, project, styles)
            // Entity order here fixes the row order on every schedule sheet of that group.
            val classEntities = project.classes
                .sortedWith(compareBy(::sortClassByFirstKey, ::sortClassBySecondKey))
                .map { ScheduleEntity(it.id, it.code) }
            val teacherEntities = project.teachers
                .sortedBy { it.timetableName }
                .map { ScheduleEntity(it.id, it.timetableName) }
            val roomEntities = project.rooms
                .sortedBy { it.code }
                .map { ScheduleEntity(it.id, it.code) }

            // --- Class sheets ---
            createSingleSessionScheduleSheet(workbook, project, Session.MORNING, "TKB_LOP_S", classEntities, styles) { entityId, day, session, period ->
                index.sessionCellMorningClass(this, project, entityId, day, session, period)
            }
            // Afternoon and combined sheets exist only when the schedule has an afternoon session.
            if (project.schedule.hasAfternoonSession) {
                createSingleSessionScheduleSheet(workbook, project, Session.AFTERNOON, "TKB_LOP_C", classEntities, styles) { entityId, day, session, period ->
                    index.sessionCellAfternoonClass(this, project, entityId, day, session, period)
                }
                createCombinedScheduleSheet(workbook, project, "TKB_LOP_SC", classEntities, styles) { entityId, day, session, period ->
                    index.combinedCellClass(this, project, entityId, day, session, period)
                }
            }

            // --- Teacher sheets ---
            createSingleSessionScheduleSheet(workbook, project, Session.MORNING, "TKB_GV_S", teacherEntities, styles) { entityId, day, session, period ->
                index.sessionCellMorningTeacher(this, project, entityId, day, session, period)
            }
            if (project.schedule.hasAfternoonSession) {
                createSingleSessionScheduleSheet(workbook, project, Session.AFTERNOON, "TKB_GV_C", teacherEntities, styles) { entityId, day, session, period ->
                    index.sessionCellAfternoonTeacher(this, project, entityId, day, session, period)
                }
                createCombinedScheduleSheet(workbook, project, "TKB_GV_SC", teacherEntities, styles) { entityId, day, session, period ->
                    index.combinedCellTeacher(this, project, entityId, day, session, period)
                }
            }

            // --- Room sheets (only when rooms exist) ---
            if (roomEntities.isNotEmpty()) {
                createSingleSessionScheduleSheet(workbook, project, Session.MORNING, "TKB_PHONGHOC_S", roomEntities, styles) { entityId, day, session, period ->
                    index.sessionCellMorningRoom(this, project, entityId, day, session, period)
                }
                if (project.schedule.hasAfternoonSession) {
                    createSingleSessionScheduleSheet(workbook, project, Session.AFTERNOON, "TKB_PHONGHOC_C", roomEntities, styles) { entityId, day, session, period ->
                        index.sessionCellAfternoonRoom(this, project, entityId, day, session, period)
                    }
                    createCombinedScheduleSheet(workbook, project, "TKB_PHONGHOC_SC", roomEntities, styles) { entityId, day, session, period ->
                        index.combinedCellRoom(this, project, entityId, day, session, period)
                    }
                }
            }

            // --- Remove deselected sheets ---
            for (i in workbook.numberOfSheets - 1 downTo 0) {
                val name = workbook.getSheetName(i)
                // Deselected groups are matched by sheet-name prefix, so every sheet of a group
                // must keep its TKB_LOP, TKB_GV or TKB_PHONGHOC prefix.
                val skipClass = !includeClasses && name.startsWith("TKB_LOP")
                val skipTeacher = !includeTeachers && name.startsWith("TKB_GV")
                val skipRoom = !includeRooms && name.startsWith("TKB_PHONGHOC")
                if (skipClass || skipTeacher || skipRoom) {
                    workbook.removeSheetAt(i)
                }
            }

            // This creates or truncates the destination. The surrounding use block closes the
            // workbook even if writing fails.
            Files.newOutputStream(destination).use(workbook::write)
        }
    }

}
