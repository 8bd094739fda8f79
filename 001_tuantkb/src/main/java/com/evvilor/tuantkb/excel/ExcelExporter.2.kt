package com.evvilor.tuantkb.excel

import com.evvilor.tuantkb.domain.SchoolProject
import java.text.Normalizer
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.util.CellRangeAddressList
import org.apache.poi.xssf.usermodel.XSSFSheet

class ExcelExporter {

    companion object {
        private val GRADE_HEADERS = setOf("khoi", "khoihoc", "grade", "nam")
        private val CAMPUS_HEADERS = setOf("coso", "phanhieu", "campus", "branch")
        private val CLASS_NAME_HEADERS = setOf("tenlop", "lop", "classname", "class")
    }

    private fun ensureCampusColumnForClassImport(workbook: Workbook, project: SchoolProject) {
        if (!project.school.multipleCampuses) return
        val target = workbook.asSequence()
            .mapNotNull { sheet -> findClassHeaderRow(sheet)?.let { header -> sheet to header } }
            .firstOrNull() ?: return
        // Only XSSF sheets qualify, since the validation reset below goes through ctWorksheet.
        val sheet = target.first as? XSSFSheet ?: return
        val headerRow = target.second

        // lastCellNum is -1 on a row with no cells, so it is clamped to 0.
        val headerCells = (0 until headerRow.lastCellNum.toInt().coerceAtLeast(0)).mapNotNull { col ->
            headerRow.getCell(col)
        }
        val headerStyle = headerCells.firstOrNull()?.cellStyle
        var campusColumn = headerCells.firstOrNull { normalizeImportHeader(cellText(it)) in CAMPUS_HEADERS }?.columnIndex
        // An existing campus column is reused. Otherwise the new one goes right after the grade
        // column, or after the last header cell if there is no grade column.
        val insertColumn = campusColumn ?: (
            headerCells.firstOrNull { normalizeImportHeader(cellText(it)) in GRADE_HEADERS }?.columnIndex?.plus(1)
                ?: headerRow.lastCellNum.toInt().coerceAtLeast(0)
            )

        if (campusColumn == null) {
            for (rowIndex in 0..sheet.lastRowNum) {
                val row = sheet.getRow(rowIndex) ?: continue
                // Walk right to left so each cell is copied one column right before its left
                // neighbour overwrites it.
                for (col in (row.lastCellNum - 1) downTo insertColumn) {
                    val oldCell = row.getCell(col) ?: continue
                    val newCell = row.getCell(col + 1) ?: row.createCell(col + 1)
                    copyCell(oldCell, newCell)
                }
            }
            val headerCell = headerRow.getCell(insertColumn) ?: headerRow.createCell(insertColumn)
            headerCell.setCellValue("Cơ sở/Phân hiệu")
            headerStyle?.let(headerCell::setCellStyle)
            campusColumn = insertColumn
        }

        val targetCampusColumn = campusColumn ?: insertColumn
        // 28 characters wide
        sheet.setColumnWidth(targetCampusColumn, 7168)

        // Data-row campus cells that still have the default style take the style of the next column.
        for (rowIndex in (headerRow.rowNum + 1)..sheet.lastRowNum) {
            val row = sheet.getRow(rowIndex) ?: continue
            val campusCellForRow = row.getCell(targetCampusColumn) ?: row.createCell(targetCampusColumn)
            // Style index 0 is the workbook default style.
            if (campusCellForRow.cellStyle.index.toInt() == 0 && row.getCell(targetCampusColumn + 1) != null) {
                campusCellForRow.cellStyle = row.getCell(targetCampusColumn + 1).cellStyle
            }
        }

        // Drop the sheet's existing validations; the campus, grade and session rules are added again below.
        if (sheet.ctWorksheet.isSetDataValidations) {
            sheet.ctWorksheet.unsetDataValidations()
        }

        val campuses = project.campuses.map { it.name.trim() }.filter { it.isNotBlank() }.distinct()
        // With no named campuses the method stops here, after the old validations are already
        // gone.
        if (campuses.isEmpty()) return
        val helperSheetName = "DM_COSO_LOI"
        // Remove the helper sheet and name from an earlier run, because POI rejects a duplicate
        // sheet name.
        workbook.getSheet(helperSheetName)?.let { workbook.removeSheetAt(workbook.getSheetIndex(it)) }
        val helperSheet = workbook.createSheet(helperSheetName)
        campuses.forEachIndexed { index, campus -> helperSheet.createRow(index).createCell(0).setCellValue(campus) }
        workbook.getName("CAMPUS_ERROR")?.let { workbook.removeName(it) }
        workbook.createName().apply {
            nameName = "CAMPUS_ERROR"
            // Example: three campuses give 'DM_COSO_LOI'!$A$1:$A$3.
            refersToFormula = "'$helperSheetName'!\$A\$1:\$A\$${campuses.size}"
        }
        val dvHelper = sheet.dataValidationHelper
        val campusConstraint = dvHelper.createFormulaListConstraint("CAMPUS_ERROR")
        val firstDataRow = headerRow.rowNum + 1
        val campusValidation = dvHelper.createValidation(
            campusConstraint,
            CellRangeAddressList(firstDataRow, sheet.lastRowNum, targetCampusColumn, targetCampusColumn)
        ).apply {
            setEmptyCellAllowed(false)
            setShowErrorBox(true)
            createErrorBox("Cơ sở/Phân hiệu không hợp lệ", "Hãy chọn một cơ sở/phân hiệu đã khai báo ở Bước 1.")
        }
        sheet.addValidationData(campusValidation)

        if (workbook.getName("KHOIHOC") != null) {
            // findColumn returns -1 when no grade header matches.
            addFormulaValidation(sheet, "KHOIHOC", firstDataRow, sheet.lastRowNum, findColumn(headerRow, GRADE_HEADERS))
        }
        if (workbook.getName("BUOIHOC") != null) {
            addFormulaValidation(sheet, "BUOIHOC", firstDataRow, sheet.lastRowNum, findColumn(headerRow, setOf("buoihoc")))
        }
        workbook.setSheetHidden(workbook.getSheetIndex(helperSheet), true)
    }

    private fun findColumn(row: Row, headers: Set<String>): Int {
        return row.cellIterator().asSequence()
            .firstOrNull { normalizeImportHeader(cellText(it)) in headers }
            ?.columnIndex ?: -1
    }

    private fun findClassHeaderRow(sheet: Sheet): Row? {
        // Only the first 31 rows are searched for a header containing a class-name column.
        return (0..sheet.lastRowNum.coerceAtMost(30)).asSequence()
            .mapNotNull { sheet.getRow(it) }
            .firstOrNull { row ->
                val values = row.cellIterator().asSequence().map { normalizeImportHeader(cellText(it)) }
                values.any { it in CLASS_NAME_HEADERS }
            }
    }

    private fun copyCell(source: Cell, target: Cell) {
        target.cellStyle = source.cellStyle
        when (source.cellType) {
            CellType.STRING -> target.setCellValue(source.stringCellValue)
            CellType.NUMERIC -> target.setCellValue(source.numericCellValue)
            CellType.BOOLEAN -> target.setCellValue(source.booleanCellValue)
            CellType.FORMULA -> target.cellFormula = source.cellFormula
            CellType.ERROR -> target.setCellErrorValue(source.errorCellValue)
            else -> target.setBlank()
        }
    }

    private fun cellText(cell: Cell): String {
        return when (cell.cellType) {
            CellType.STRING -> cell.stringCellValue
            // Numeric headers read as e.g. "12.0", which normalizes to "120".
            CellType.NUMERIC -> cell.numericCellValue.toString()
            CellType.BOOLEAN -> cell.booleanCellValue.toString()
            CellType.FORMULA -> cell.cellFormula
            else -> ""
        }
    }

    private fun normalizeImportHeader(value: String): String {
        return Normalizer.normalize(value.trim().lowercase(), Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .replace("[^a-z0-9]+".toRegex(), "")
    }
}
