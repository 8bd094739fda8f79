package com.evvilor.tuantkb.excel

import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.campusName
import com.evvilor.tuantkb.domain.timetableName
import java.nio.file.Files
import java.nio.file.Path
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class ExcelExporter {

    /**
     * Rows run from 0 (header) to gridRows. Data takes rows 1..n and at least 100 blank rows
     * follow, e.g. 30 teachers with blankRows 50 gives max(50, 130) = 130. The grid must exist
     * before rows are written, since writeCatalogRow skips missing rows.
     */
    private fun exportCatalogData(project: SchoolProject, destination: Path, template: CatalogTemplate): Unit = XSSFWorkbook().use { workbook -> val styles = ImportTemplateStyles(workbook); val dataRows = when (template) { CatalogTemplate.TEACHER -> project.teachers.size; CatalogTemplate.CLASS -> project.classes.size; CatalogTemplate.SUBJECT -> project.subjects.size; CatalogTemplate.ROOM -> project.rooms.size }; val gridRows = maxOf(template.blankRows, dataRows + 100); val sheet = workbook.createSheet("###"); createImportGrid(sheet, template.headers, template.widths, gridRows, styles); configureCatalogSheet(workbook, sheet, template, gridRows, project); when (template) { CatalogTemplate.TEACHER -> project.teachers.forEachIndexed { index, teacher -> writeCatalogRow(sheet, index + 1, template.headers, mapOf("TT" to (index + 1).toString(), "Họ và tên" to teacher.fullName, "Tên" to teacher.timetableName, "Tổ/Bộ môn" to teacher.department, "Ghi chú" to teacher.note, "ID nội bộ" to teacher.id)) }; CatalogTemplate.CLASS -> project.classes.forEachIndexed { index, schoolClass -> writeCatalogRow(sheet, index + 1, template.headers, mapOf("TT" to (index + 1).toString(), "Tên lớp" to schoolClass.code, "Khối học" to schoolClass.grade.toString(), "Cơ sở/Phân hiệu" to if (project.school.multipleCampuses) project.campusName(schoolClass.campusId) else "", "ID nội bộ" to schoolClass.id)) }; CatalogTemplate.SUBJECT -> project.subjects.forEachIndexed { index, subject -> writeCatalogRow(sheet, index + 1, template.headers, mapOf("TT" to (index + 1).toString(), "Tên môn học" to subject.name, "Mã môn học" to subject.code, "ID nội bộ" to subject.id)) }; CatalogTemplate.ROOM -> project.rooms.forEachIndexed { index, room -> writeCatalogRow(sheet, index + 1, template.headers, mapOf("TT" to (index + 1).toString(), "Tên phòng chức năng" to room.name, "Mã phòng chức năng" to room.code, "ID nội bộ" to room.id)) } }; addCampusCatalogColumn(workbook, sheet, template, project, gridRows, includeData = true); Files.newOutputStream(destination).use(workbook::write) }

    private fun addCampusCatalogColumn(workbook: XSSFWorkbook, sheet: XSSFSheet, template: CatalogTemplate, project: SchoolProject, lastRow: Int, includeData: Boolean = false) {
        if (template !in listOf(CatalogTemplate.CLASS, CatalogTemplate.ROOM)) return
        // Runs before the single-campus return so the class campus column is hidden whenever
        // campuses are off.
        if (template == CatalogTemplate.CLASS) sheet.setColumnHidden(template.headers.indexOf("Cơ sở/Phân hiệu"), !project.school.multipleCampuses)
        if (!project.school.multipleCampuses) return
        val campusColumn = if (template == CatalogTemplate.CLASS) template.headers.indexOf("Cơ sở/Phân hiệu") else template.headers.size
        if (template == CatalogTemplate.ROOM) {
            // Rooms have no campus header in the template, so the column is added after the last
            // header with column 1's header style.
            sheet.getRow(0).createCell(campusColumn).apply { setCellValue("Cơ sở/Phân hiệu"); cellStyle = sheet.getRow(0).getCell(1).cellStyle }
        }
        sheet.setColumnWidth(campusColumn, 28 * 256)
        // Relies on createImportGrid having created every row up to lastRow, and column 1 in each
        // of them. Campus cells copy column 1's style.
        for (rowIndex in 1..lastRow) sheet.getRow(rowIndex).createCell(campusColumn).apply {
            cellStyle = sheet.getRow(rowIndex).getCell(1).cellStyle
            if (includeData) {
                // Row r holds list item r - 1. Blank rows past the data get no value.
                val campusId = if (template == CatalogTemplate.CLASS) project.classes.getOrNull(rowIndex - 1)?.campusId else project.rooms.getOrNull(rowIndex - 1)?.campusId
                campusId?.let { setCellValue(project.campusName(it)) }
            }
        }
        // Hidden sheet listing the campus names that back the campus drop-down.
        val options = workbook.createSheet("CO_SO")
        project.campuses.forEachIndexed { index, campus -> options.createRow(index).createCell(0).setCellValue(campus.name) }
        // Keeps the range end at 1 or more even when the project has no campuses.
        defineName(workbook, "CAMPUS", options.sheetName, 1, project.campuses.size.coerceAtLeast(1))
        addFormulaValidation(sheet, "CAMPUS", 1, lastRow, campusColumn)
        workbook.setSheetHidden(workbook.getSheetIndex(options), true)
    }

    private fun configureCatalogSheet(workbook: XSSFWorkbook, sheet: XSSFSheet, template: CatalogTemplate, lastRow: Int, project: SchoolProject) {
        when (template) {
            CatalogTemplate.CLASS -> createClassCatalog(workbook, sheet, lastRow, project)
            CatalogTemplate.TEACHER, CatalogTemplate.SUBJECT, CatalogTemplate.ROOM -> Unit
        }
        // Internal IDs stay in the file but are hidden from editors.
        template.headers.indexOf("ID nội bộ").takeIf { it >= 0 }?.let { sheet.setColumnHidden(it, true) }
    }

    private fun writeCatalogRow(sheet: XSSFSheet, rowIndex: Int, headers: List<String>, values: Map<String, String>) {
        val row = sheet.getRow(rowIndex) ?: return
        // Headers missing from values become empty strings, so every grid cell in the row is
        // overwritten.
        headers.forEachIndexed { column, header -> row.getCell(column).setCellValue(values[header].orEmpty()) }
    }

}
