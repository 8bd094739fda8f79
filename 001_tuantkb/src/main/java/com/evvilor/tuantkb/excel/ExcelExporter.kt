/*
 * Builds Excel workbooks with Apache POI for a school timetable project: import templates and
 * catalog dumps with drop-down lists, import error reports, solver diagnostics, and printable
 * timetables per class, teacher and room. Each public export creates a new workbook or opens the
 * source file, fills its sheets through shared private helpers, writes the result to the
 * destination path and closes the workbook. Drop-downs are built in three steps: values go on a
 * helper sheet, defineName gives that range a workbook name, and a list validation points at the
 * name. Timetable exports first build an ExportIndex that maps each (entity, day, session, period)
 * slot to its placements; the sheet builders then ask a cell-text function for every grid cell.
 * One Styles or ImportTemplateStyles object is created per workbook, and its styles are shared by
 * every cell in that workbook.
 */
package com.evvilor.tuantkb.excel

import com.evvilor.tuantkb.domain.AssignmentImportResult
import com.evvilor.tuantkb.domain.ImportIssue
import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.Subject
import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.TeachingAssignment
import com.evvilor.tuantkb.domain.TimetableSessionScope
import com.evvilor.tuantkb.domain.VietnameseDate
import com.evvilor.tuantkb.domain.campusName
import com.evvilor.tuantkb.domain.timetableName
import java.nio.file.Files
import java.nio.file.Path
import java.text.Normalizer
import kotlin.io.path.outputStream
import kotlin.math.max
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.ss.util.CellRangeAddressList
import org.apache.poi.ss.util.RegionUtil
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFFont
import org.apache.poi.xssf.usermodel.XSSFRow
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * The only property is the function value sheetWithClassHeader. Every export builds its own
 * workbook, so an instance keeps no state between calls.
 */
class ExcelExporter {
    /**
     * Writes a one-sheet report listing every issue of one assignment import, in the order of
     * result.issues, under a four-column header row.
     */
    fun exportAssignmentImportReport(destination: Path, result: AssignmentImportResult) {
        // use closes the workbook after it has been written, and also when a step throws.
        XSSFWorkbook().use { workbook ->
            val sheet = workbook.createSheet("LỖI_PCGD")
            sheet.createRow(0).apply {
                listOf("Sheet", "Dòng Excel", "Mức độ", "Nội dung và hướng sửa").forEachIndexed { index, text ->
                    createCell(index).setCellValue(text)
                }
            }
            // Issue rows start at index 1, directly under the header row, so issue n lands on
            // sheet row n + 1.
            result.issues.forEachIndexed { index, issue ->
                val row = sheet.createRow(index + 1)
                // The same imported sheet name is repeated on every row; a null name gives an
                // empty cell.
                row.createCell(0).setCellValue(result.sheetName.orEmpty())
                // The row-number cell is only created when the issue carries a row, so issues
                // without one show an empty cell rather than 0.
                issue.row?.let { row.createCell(1).setCellValue(it.toDouble()) }
                row.createCell(2).setCellValue(issue.severity.name)
                row.createCell(3).setCellValue(issue.message)
            }
            // POI widths are in 1/256 of a character, so 24 becomes 6144 units. The four widths
            // match the four header columns.
            listOf(24, 14, 16, 100).forEachIndexed { index, width -> sheet.setColumnWidth(index, width * 256) }
            // Freezes the header row so it stays visible while the list scrolls.
            sheet.createFreezePane(0, 1)
            // The file is written as .xlsx whatever extension the destination has, and an existing
            // file is replaced.
            Files.newOutputStream(destination).use(workbook::write)
        }
    }

    /**
     * Reopens the user's import file, adds sheets that explain what to fix, and saves the result
     * to destination. For a multi-campus school it can also insert a campus column with a
     * drop-down into the class sheet. The source is only read through a stream; every change goes
     * to the destination file.
     */
    fun exportImportErrorWorkbook(source: Path, destination: Path, issues: List<ImportIssue>, project: SchoolProject) {
        // Warnings alone are rejected: at least one issue must have ERROR severity before anything
        // is written.
        require(issues.any { it.severity == IssueSeverity.ERROR }) { "Không có lỗi import để xuất." }
        // WorkbookFactory accepts both .xls and .xlsx input. The campus column step below only
        // acts on .xlsx sheets.
        Files.newInputStream(source).use { sourceStream ->
            WorkbookFactory.create(sourceStream).use { workbook ->
                // Drop sheets left over from a previous error export before recreating them.
                workbook.getSheet("LỖI_NHẬP")?.let { workbook.removeSheetAt(workbook.getSheetIndex(it)) }
                workbook.getSheet("HƯỚNG_DẪN")?.let { workbook.removeSheetAt(workbook.getSheetIndex(it)) }
                // The header style is created in the opened workbook because a cell style can only
                // be used inside the workbook that created it. It is shared by the error sheet and
                // the guide sheet.
                val headerStyle = workbook.createCellStyle().apply {
                    fillForegroundColor = IndexedColors.DARK_RED.index
                    fillPattern = FillPatternType.SOLID_FOREGROUND
                    setFont(workbook.createFont().apply { bold = true; color = IndexedColors.WHITE.index })
                    alignment = HorizontalAlignment.CENTER
                }
                val wrapStyle = workbook.createCellStyle().apply { wrapText = true; verticalAlignment = VerticalAlignment.TOP }
                // Runs on the workbook's sheets before the report sheets are appended. The header
                // search therefore looks at the user's data sheets and stops at the first one that
                // matches.
                ensureCampusColumnForClassImport(workbook, project)
                val errorSheet = workbook.createSheet("LỖI_NHẬP")
                val headerRow = errorSheet.createRow(0)
                listOf("Dòng", "Mức độ", "Nội dung cần sửa").forEachIndexed { index, text ->
                    headerRow.createCell(index).apply { setCellValue(text); cellStyle = headerStyle }
                }
                // Every issue is listed, warnings included, in the order given.
                issues.forEachIndexed { index, issue ->
                    val row = errorSheet.createRow(index + 1)
                    // An issue without a source row is written as 0 in the row column.
                    row.createCell(0).setCellValue(issue.row?.toDouble() ?: 0.0)
                    row.createCell(1).setCellValue(issue.severity.name)
                    row.createCell(2).apply { setCellValue(issue.message); cellStyle = wrapStyle }
                    // A fixed height is used because the message cell wraps and POI does not size
                    // rows to fit wrapped text.
                    row.heightInPoints = 34f
                }
                errorSheet.setColumnWidth(0, 10 * 256)
                errorSheet.setColumnWidth(1, 14 * 256)
                errorSheet.setColumnWidth(2, 90 * 256)
                errorSheet.createFreezePane(0, 1)
                // Guide sheet: a bold title in row 0 and four numbered instructions, one per row.
                val guide = workbook.createSheet("HƯỚNG_DẪN")
                guide.createRow(0).createCell(0).apply { setCellValue("Cách sửa file nhập lớp"); cellStyle = headerStyle }
                listOf(
                    "1. Quay lại sheet dữ liệu lớp trong file này.",
                    "2. Sửa các dòng được liệt kê trong sheet LỖI_NHẬP.",
                    "3. Với trường nhiều cơ sở/phân hiệu, cột Cơ sở/Phân hiệu đã được chèn vào sheet dữ liệu lớp; chọn hoặc nhập đúng tên đã khai báo ở Bước 1 cho từng lớp.",
                    "4. Lưu file rồi nhập lại; danh mục hiện tại chỉ được thay đổi khi toàn bộ file hợp lệ."
                ).forEachIndexed { index, text -> guide.createRow(index + 1).createCell(0).apply { setCellValue(text); cellStyle = wrapStyle } }
                // One wide column (110 characters) so each wrapped instruction fits in a single
                // cell width.
                guide.setColumnWidth(0, 110 * 256)
                Files.newOutputStream(destination).use(workbook::write)
            }
        }
    }

    /**
     * Adds or fixes the campus column of the class data sheet and rebuilds its drop-downs. The
     * steps are: find the first sheet with a class header, insert a "Cơ sở/Phân hiệu" column if
     * there is none, style and size it, drop the sheet's old validations, and then add a campus
     * list validation backed by a hidden helper sheet. Grade and session validations are added
     * back when the workbook defines the KHOIHOC and BUOIHOC names.
     */
    private fun ensureCampusColumnForClassImport(workbook: Workbook, project: SchoolProject) {
        // Single-campus schools keep the file as it is, validations included.
        if (!project.school.multipleCampuses) return
        // Sheets are checked in workbook order, and the first one with a class-name header in its
        // first 31 rows wins. With no such sheet, nothing changes.
        val target = workbook.asSequence()
            .mapNotNull(sheetWithClassHeader)
            .firstOrNull() ?: return
        // The validation steps below use XSSF-only calls (ctWorksheet), so a sheet from an .xls
        // file is left as it is.
        val sheet = target.first as? XSSFSheet ?: return
        val headerRow = target.second

        // lastCellNum is one past the last cell index, or -1 for a row with no cells, which the
        // coerce turns into an empty range. Gaps in the header row are skipped.
        val headerCells = (0 until headerRow.lastCellNum.toInt().coerceAtLeast(0)).mapNotNull { col ->
            headerRow.getCell(col)
        }
        // The first header cell's style is reused so an inserted campus header looks like the
        // others.
        val headerStyle = headerCells.firstOrNull()?.cellStyle
        // A header that normalizes to any CAMPUS_HEADERS entry counts as an existing campus
        // column. In that case nothing is shifted and only the validations are rebuilt.
        var campusColumn = headerCells.firstOrNull { normalizeImportHeader(cellText(it)) in CAMPUS_HEADERS }?.columnIndex
        // Placement when no campus column exists: just right of the grade column, otherwise after
        // the last header cell. Example: headers TT, Tên lớp, Khối học, Buổi học have the grade
        // column at 2, so the campus column is inserted at 3 and Buổi học moves to 4.
        val insertColumn = campusColumn ?: (
            headerCells.firstOrNull { normalizeImportHeader(cellText(it)) in GRADE_HEADERS }?.columnIndex?.plus(1)
                ?: headerRow.lastCellNum.toInt().coerceAtLeast(0)
            )

        // Shifts every cell at or right of insertColumn one column to the right, in every row of
        // the sheet, including the rows above the header.
        if (campusColumn == null) {
            for (rowIndex in 0..sheet.lastRowNum) {
                val row = sheet.getRow(rowIndex) ?: continue
                // The loop runs right to left so that each cell is copied before its own slot is
                // overwritten. For a row ending at column 5 with insertColumn 3, the order is 5→6,
                // 4→5, 3→4.
                for (col in (row.lastCellNum - 1) downTo insertColumn) {
                    val oldCell = row.getCell(col) ?: continue
                    val newCell = row.getCell(col + 1) ?: row.createCell(col + 1)
                    copyCell(oldCell, newCell)
                }
            }
            // The header cell at insertColumn already exists after the shift, so getCell normally
            // finds it and its text is replaced.
            val headerCell = headerRow.getCell(insertColumn) ?: headerRow.createCell(insertColumn)
            headerCell.setCellValue("Cơ sở/Phân hiệu")
            headerStyle?.let(headerCell::setCellStyle)
            campusColumn = insertColumn
        }

        // campusColumn is non-null here, either found or just set; the fallback only satisfies the
        // nullable type.
        val targetCampusColumn = campusColumn ?: insertColumn
        // 28 characters wide
        sheet.setColumnWidth(targetCampusColumn, 7168)

        // Data-row campus cells that still have the default style take the style of the next column.
        for (rowIndex in (headerRow.rowNum + 1)..sheet.lastRowNum) {
            val row = sheet.getRow(rowIndex) ?: continue
            val campusCellForRow = row.getCell(targetCampusColumn) ?: row.createCell(targetCampusColumn)
            // Style index 0 is the workbook's default style. Such a campus cell borrows the border
            // and font of the cell to its right, but only if that cell exists.
            if (campusCellForRow.cellStyle.index.toInt() == 0 && row.getCell(targetCampusColumn + 1) != null) {
                campusCellForRow.cellStyle = row.getCell(targetCampusColumn + 1).cellStyle
            }
        }

        // Drop the sheet's existing validations; the campus, grade and session rules are added again below.
        if (sheet.ctWorksheet.isSetDataValidations) {
            sheet.ctWorksheet.unsetDataValidations()
        }

        // Names are trimmed, blank names are dropped and duplicates are removed, so each choice
        // appears once in the drop-down.
        val campuses = project.campuses.map { it.name.trim() }.filter { it.isNotBlank() }.distinct()
        // With no usable names the column stays without a drop-down. The old validations have
        // already been removed at this point.
        if (campuses.isEmpty()) return
        val helperSheetName = "DM_COSO_LOI"
        // Removes a helper sheet and a name left by an earlier error export, so a file exported
        // twice does not fail on duplicates.
        workbook.getSheet(helperSheetName)?.let { workbook.removeSheetAt(workbook.getSheetIndex(it)) }
        val helperSheet = workbook.createSheet(helperSheetName)
        campuses.forEachIndexed { index, campus -> helperSheet.createRow(index).createCell(0).setCellValue(campus) }
        workbook.getName("CAMPUS_ERROR")?.let { workbook.removeName(it) }
        workbook.createName().apply {
            nameName = "CAMPUS_ERROR"
            // Absolute reference to the helper column. With three campuses this gives
            // 'DM_COSO_LOI'!$A$1:$A$3.
            refersToFormula = "'$helperSheetName'!\$A\$1:\$A\$${campuses.size}"
        }
        val dvHelper = sheet.dataValidationHelper
        val campusConstraint = dvHelper.createFormulaListConstraint("CAMPUS_ERROR")
        // Validations cover the rows from just below the header to the sheet's last row.
        val firstDataRow = headerRow.rowNum + 1
        val campusValidation = dvHelper.createValidation(
            campusConstraint,
            CellRangeAddressList(firstDataRow, sheet.lastRowNum, targetCampusColumn, targetCampusColumn)
        ).apply {
            // Unlike addFormulaValidation, an empty campus cell is refused here, and the message
            // tells the user to pick a declared campus.
            setEmptyCellAllowed(false)
            setShowErrorBox(true)
            createErrorBox("Cơ sở/Phân hiệu không hợp lệ", "Hãy chọn một cơ sở/phân hiệu đã khai báo ở Bước 1.")
        }
        sheet.addValidationData(campusValidation)

        // The grade and session drop-downs come back only when the workbook defines their names,
        // as templates made by createClassCatalog do. When findColumn returns -1,
        // addFormulaValidation skips that column.
        if (workbook.getName("KHOIHOC") != null) {
            addFormulaValidation(sheet, "KHOIHOC", firstDataRow, sheet.lastRowNum, findColumn(headerRow, GRADE_HEADERS))
        }
        if (workbook.getName("BUOIHOC") != null) {
            addFormulaValidation(sheet, "BUOIHOC", firstDataRow, sheet.lastRowNum, findColumn(headerRow, setOf("buoihoc")))
        }
        // The helper sheet is hidden after the name and validation that depend on it have been set
        // up.
        workbook.setSheetHidden(workbook.getSheetIndex(helperSheet), true)
    }

    /**
     * Returns the index of the first cell, in row order, whose normalized text is in headers, or
     * -1 when none matches.
     */
    private fun findColumn(row: Row, headers: Set<String>): Int {
        return row.cellIterator().asSequence()
            .firstOrNull { normalizeImportHeader(cellText(it)) in headers }
            ?.columnIndex ?: -1
    }

    /**
     * Looks at rows 0 to 30 at most (fewer on short sheets) and returns the first row that
     * contains a class-name header. Missing rows are skipped, and an empty sheet yields null.
     */
    private fun findClassHeaderRow(sheet: Sheet): Row? {
        return (0..sheet.lastRowNum.coerceAtMost(30)).asSequence()
            .mapNotNull { sheet.getRow(it) }
            .firstOrNull { row ->
                val values = row.cellIterator().asSequence().map { normalizeImportHeader(cellText(it)) }
                values.any { it in CLASS_NAME_HEADERS }
            }
    }

    /**
     * Copies the style and the typed value. A formula is copied as its text, so its cell
     * references are not adjusted for the new column. Blank and other types become a blank cell.
     */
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

    /**
     * Gives the raw text used for header matching. Numbers come out in Double form (10 becomes
     * "10.0"), formulas as their formula text, and anything else as an empty string.
     */
    private fun cellText(cell: Cell): String {
        return when (cell.cellType) {
            CellType.STRING -> cell.stringCellValue
            CellType.NUMERIC -> cell.numericCellValue.toString()
            CellType.BOOLEAN -> cell.booleanCellValue.toString()
            CellType.FORMULA -> cell.cellFormula
            else -> ""
        }
    }

    /**
     * Lowercases, splits letters from their accents (NFD), drops the accent marks, then removes
     * everything except a–z and 0–9. "Cơ sở/Phân hiệu" becomes "cosophanhieu" and "Khối học"
     * becomes "khoihoc". "đ" has no decomposed form, so it is removed instead of becoming "d".
     */
    private fun normalizeImportHeader(value: String): String {
        return Normalizer.normalize(value.trim().lowercase(), Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .replace("[^a-z0-9]+".toRegex(), "")
    }

    /**
     * Writes one sheet with a row per unscheduled-lesson diagnostic under a nine-column header, in
     * the order given.
     */
    fun exportSolveDiagnostics(rows: List<SolveDiagnosticExportRow>, destination: Path) {
        // An empty list is rejected before any file is created.
        require(rows.isNotEmpty()) { "Chưa có chẩn đoán tiết chưa xếp để xuất." }
        XSSFWorkbook().use { workbook ->
            val sheet = workbook.createSheet("Chẩn đoán chưa xếp")
            val header = listOf(
                "Môn",
                "Giáo viên",
                "Lớp",
                "Còn tiết",
                "Nguyên nhân",
                "Số ô bị chặn",
                "Chi tiết",
                "Đề xuất điều chỉnh",
                "Thao tác",
            )
            val headerStyle = workbook.createCellStyle().apply {
                fillForegroundColor = IndexedColors.DARK_GREEN.index
                fillPattern = FillPatternType.SOLID_FOREGROUND
                setFont(workbook.createFont().apply {
                    bold = true
                    color = IndexedColors.WHITE.index
                })
                alignment = HorizontalAlignment.CENTER
                verticalAlignment = VerticalAlignment.CENTER
            }
            val wrapStyle = workbook.createCellStyle().apply {
                wrapText = true
                verticalAlignment = VerticalAlignment.TOP
            }
            val headerRow = sheet.createRow(0)
            header.forEachIndexed { index, value ->
                headerRow.createCell(index).apply {
                    setCellValue(value)
                    cellStyle = headerStyle
                }
            }
            // Every value, including the two counts, is written as text in the same column order
            // as the header list.
            rows.forEachIndexed { rowIndex, diagnostic ->
                val values = listOf(
                    diagnostic.subject,
                    diagnostic.teacher,
                    diagnostic.classCode,
                    diagnostic.remainingPeriods.toString(),
                    diagnostic.cause,
                    diagnostic.blockedSlots.toString(),
                    diagnostic.detail,
                    diagnostic.proposal,
                    diagnostic.action,
                )
                val row = sheet.createRow(rowIndex + 1)
                values.forEachIndexed { columnIndex, value ->
                    row.createCell(columnIndex).apply {
                        setCellValue(value)
                        cellStyle = wrapStyle
                    }
                }
                // Fixed height because the wrapped detail and proposal text does not resize rows
                // by itself.
                row.heightInPoints = 42f
            }
            // Nine widths, one per header column, in 1/256 of a character.
            listOf(18, 24, 12, 10, 28, 14, 52, 60, 24).forEachIndexed { index, width ->
                sheet.setColumnWidth(index, width * 256)
            }
            sheet.createFreezePane(0, 1)
            // The filter range runs from the header row (0) to the last data row. Data occupies
            // rows 1 to rows.size, so rows.size is that last row's index.
            sheet.setAutoFilter(CellRangeAddress(0, rows.size, 0, header.lastIndex))
            // outputStream from kotlin.io.path creates or truncates the file, like
            // Files.newOutputStream.
            destination.outputStream().use(workbook::write)
        }
    }

    /**
     * An empty teacher import template (the header plus pre-formatted blank rows). It needs no
     * project because the teacher template has no campus column.
     */
    fun exportTeacherTemplate(destination: Path) = exportCatalogTemplate(destination, CatalogTemplate.TEACHER)

    /**
     * The project supplies the grade list, and for multi-campus schools the campus drop-down. The
     * default empty project is used when none is passed.
     */
    fun exportClassTemplate(destination: Path, project: SchoolProject = SchoolProject()) =
        exportCatalogTemplate(destination, CatalogTemplate.CLASS, project)

    fun exportSubjectTemplate(destination: Path) = exportCatalogTemplate(destination, CatalogTemplate.SUBJECT)

    fun exportRoomTemplate(destination: Path, project: SchoolProject = SchoolProject()) =
        exportCatalogTemplate(destination, CatalogTemplate.ROOM, project)

    /**
     * The catalog exports reuse the template layout and fill the first rows with the project's
     * data, so the file can be edited and imported again.
     */
    fun exportTeacherCatalog(project: SchoolProject, destination: Path) =
        exportCatalogData(project, destination, CatalogTemplate.TEACHER)

    fun exportClassCatalog(project: SchoolProject, destination: Path) =
        exportCatalogData(project, destination, CatalogTemplate.CLASS)

    fun exportSubjectCatalog(project: SchoolProject, destination: Path) =
        exportCatalogData(project, destination, CatalogTemplate.SUBJECT)

    fun exportRoomCatalog(project: SchoolProject, destination: Path) =
        exportCatalogData(project, destination, CatalogTemplate.ROOM)

    /**
     * Same workbook as exportAssignments but with no rows filled in: only the grid, the
     * hidden-value catalog and the drop-downs.
     */
    fun exportAssignmentTemplate(
        project: SchoolProject,
        destination: Path,
        layout: AssignmentTemplateLayout = AssignmentTemplateLayout.BY_CLASS,
    ) = exportAssignmentWorkbook(project, destination, includeAssignments = false, layout)

    fun exportAssignments(
        project: SchoolProject,
        destination: Path,
        layout: AssignmentTemplateLayout = AssignmentTemplateLayout.BY_CLASS,
    ) {
        // The template variant has no such check, so an empty project still gets a blank template.
        require(project.assignments.isNotEmpty()) { "Chưa có phân công giảng dạy để xuất." }
        exportAssignmentWorkbook(project, destination, includeAssignments = true, layout)
    }

    /**
     * Builds an empty import sheet for a catalog type. The order matters: the grid must exist
     * first, because the later steps restyle cells and attach validations to rows 1..blankRows,
     * which the grid creates.
     */
    private fun exportCatalogTemplate(
        destination: Path,
        template: CatalogTemplate,
        project: SchoolProject = SchoolProject(),
    ) {
        XSSFWorkbook().use { workbook ->
            val styles = ImportTemplateStyles(workbook)
            val sheet = workbook.createSheet("###")
            createImportGrid(sheet, template.headers, template.widths, template.blankRows, styles)
            // For CLASS this adds the hidden grade and session list and their drop-downs. For
            // every type it hides the internal-ID column.
            configureCatalogSheet(workbook, sheet, template, template.blankRows, project)
            // Runs after configureCatalogSheet so the class campus column can be shown or hidden,
            // and the room campus column appended, on the finished grid.
            addCampusCatalogColumn(workbook, sheet, template, project, template.blankRows)
            destination.outputStream().use(workbook::write)
        }
    }

    /**
     * Same layout as the template, filled with project data. Grid size example: 450 classes gives
     * max(300, 550) = 550 rows, while 250 teachers gives max(500, 350) = 500 rows, so at least 100
     * empty rows remain after the data. Each entity is written through a map keyed by header text;
     * headers missing from a map, such as Ghi chú, stay empty. The campus step then rewrites
     * campus cells with includeData so the names come from project.campuses.
     */
    private fun exportCatalogData(project: SchoolProject, destination: Path, template: CatalogTemplate): Unit = XSSFWorkbook().use { workbook -> val styles = ImportTemplateStyles(workbook); val dataRows = when (template) { CatalogTemplate.TEACHER -> project.teachers.size; CatalogTemplate.CLASS -> project.classes.size; CatalogTemplate.SUBJECT -> project.subjects.size; CatalogTemplate.ROOM -> project.rooms.size }; val gridRows = maxOf(template.blankRows, dataRows + 100); val sheet = workbook.createSheet("###"); createImportGrid(sheet, template.headers, template.widths, gridRows, styles); configureCatalogSheet(workbook, sheet, template, gridRows, project); when (template) { CatalogTemplate.TEACHER -> project.teachers.forEachIndexed { index, teacher -> writeCatalogRow(sheet, index + 1, template.headers, mapOf("TT" to (index + 1).toString(), "Họ và tên" to teacher.fullName, "Tên" to teacher.timetableName, "Tổ/Bộ môn" to teacher.department, "Ghi chú" to teacher.note, "ID nội bộ" to teacher.id)) }; CatalogTemplate.CLASS -> project.classes.forEachIndexed { index, schoolClass -> writeCatalogRow(sheet, index + 1, template.headers, mapOf("TT" to (index + 1).toString(), "Tên lớp" to schoolClass.code, "Khối học" to schoolClass.grade.toString(), "Cơ sở/Phân hiệu" to if (project.school.multipleCampuses) project.campusName(schoolClass.campusId) else "", "ID nội bộ" to schoolClass.id)) }; CatalogTemplate.SUBJECT -> project.subjects.forEachIndexed { index, subject -> writeCatalogRow(sheet, index + 1, template.headers, mapOf("TT" to (index + 1).toString(), "Tên môn học" to subject.name, "Mã môn học" to subject.code, "ID nội bộ" to subject.id)) }; CatalogTemplate.ROOM -> project.rooms.forEachIndexed { index, room -> writeCatalogRow(sheet, index + 1, template.headers, mapOf("TT" to (index + 1).toString(), "Tên phòng chức năng" to room.name, "Mã phòng chức năng" to room.code, "ID nội bộ" to room.id)) } }; addCampusCatalogColumn(workbook, sheet, template, project, gridRows, includeData = true); Files.newOutputStream(destination).use(workbook::write) }

    /**
     * Only CLASS and ROOM sheets get a campus column. For classes it is a fixed header position;
     * for rooms it is an extra column after the last header. lastRow must not exceed the grid's
     * last row, because every row from 1 to lastRow is read with getRow and used directly.
     */
    private fun addCampusCatalogColumn(workbook: XSSFWorkbook, sheet: XSSFSheet, template: CatalogTemplate, project: SchoolProject, lastRow: Int, includeData: Boolean = false) {
        if (template !in listOf(CatalogTemplate.CLASS, CatalogTemplate.ROOM)) return
        // The class template always has the campus column; it is hidden when the school has one
        // campus and shown otherwise.
        if (template == CatalogTemplate.CLASS) sheet.setColumnHidden(template.headers.indexOf("Cơ sở/Phân hiệu"), !project.school.multipleCampuses)
        if (!project.school.multipleCampuses) return
        // For ROOM this is index 5, just after the hidden "ID nội bộ" column.
        val campusColumn = if (template == CatalogTemplate.CLASS) template.headers.indexOf("Cơ sở/Phân hiệu") else template.headers.size
        if (template == CatalogTemplate.ROOM) {
            // The appended room header copies the style of header cell 1 so it matches the rest of
            // the header row.
            sheet.getRow(0).createCell(campusColumn).apply { setCellValue("Cơ sở/Phân hiệu"); cellStyle = sheet.getRow(0).getCell(1).cellStyle }
        }
        sheet.setColumnWidth(campusColumn, 28 * 256)
        // createCell replaces any cell already at this index, so a class campus value written
        // earlier is rewritten below only when includeData is set.
        for (rowIndex in 1..lastRow) sheet.getRow(rowIndex).createCell(campusColumn).apply {
            cellStyle = sheet.getRow(rowIndex).getCell(1).cellStyle
            if (includeData) {
                // Grid row n holds entity n - 1. Rows past the data get null and stay empty; an
                // entity with a null campusId also stays empty.
                val campusId = if (template == CatalogTemplate.CLASS) project.classes.getOrNull(rowIndex - 1)?.campusId else project.rooms.getOrNull(rowIndex - 1)?.campusId
                campusId?.let { setCellValue(project.campusName(it)) }
            }
        }
        // Hidden sheet listing the campus names that back the campus drop-down.
        val options = workbook.createSheet("CO_SO")
        // Campus names are written unfiltered, one per row, starting at A1.
        project.campuses.forEachIndexed { index, campus -> options.createRow(index).createCell(0).setCellValue(campus.name) }
        // Names the range of campus rows. Three campuses give rows 1–3; with none the range still
        // covers row 1 so the formula stays valid.
        defineName(workbook, "CAMPUS", options.sheetName, 1, project.campuses.size.coerceAtLeast(1))
        // Campus drop-down on rows 1..lastRow of the campus column. Empty cells are allowed.
        addFormulaValidation(sheet, "CAMPUS", 1, lastRow, campusColumn)
        workbook.setSheetHidden(workbook.getSheetIndex(options), true)
    }

    /**
     * The only step specific to a template type is the class grade/session catalog. The ID column
     * is hidden for every type whose headers include it.
     */
    private fun configureCatalogSheet(workbook: XSSFWorkbook, sheet: XSSFSheet, template: CatalogTemplate, lastRow: Int, project: SchoolProject) {
        when (template) {
            CatalogTemplate.CLASS -> createClassCatalog(workbook, sheet, lastRow, project)
            CatalogTemplate.TEACHER, CatalogTemplate.SUBJECT, CatalogTemplate.ROOM -> Unit
        }
        template.headers.indexOf("ID nội bộ").takeIf { it >= 0 }?.let { sheet.setColumnHidden(it, true) }
    }

    /**
     * Writes one value per header column, using an empty string for headers missing from values.
     * The row and its cells must already exist from createImportGrid; a missing row is skipped.
     */
    private fun writeCatalogRow(sheet: XSSFSheet, rowIndex: Int, headers: List<String>, values: Map<String, String>) {
        val row = sheet.getRow(rowIndex) ?: return
        headers.forEachIndexed { column, header -> row.getCell(column).setCellValue(values[header].orEmpty()) }
    }

    /**
     * Builds the assignment import sheet from layout.headers and, when includeAssignments is set,
     * fills one row per assignment. It then adds the DM catalog and the drop-downs for class,
     * subject, teacher and room.
     */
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
            // At least 1000 rows are prepared for entry, or one per assignment if there are more.
            // With 1200 assignments the grid has 1200 data rows.
            val reservedRows = max(maxGeneratedRows, 1000)
            val sheet = workbook.createSheet(layout.sheetName)
            // Eight widths in 1/256-character units. Headers beyond the eighth keep the default
            // width.
            val widths = listOf(5, 11, 13, 13, 13, 13, 13, 28)
            createImportGrid(sheet, headers, widths, reservedRows, styles)

            if (includeAssignments) {
                project.assignments.forEachIndexed { index, assignment ->
                    val schoolClass = project.classes.firstOrNull { it.id == assignment.classId }
                    val subject = project.subjects.firstOrNull { it.id == assignment.subjectId }
                    // Unknown teacher ids are dropped; the rest are written by timetable name and
                    // joined with ", ".
                    val teachers = assignment.teacherIds.mapNotNull { teacherId ->
                        project.teachers.firstOrNull { it.id == teacherId }?.timetableName
                    }
                    val room = project.rooms.firstOrNull { it.id == assignment.roomId }
                    // Values are keyed by header text, so the layout decides which columns appear
                    // and in what order. A header without an entry here gets an empty cell.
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
                    val values = headers.map { valuesByHeader[it].orEmpty() }
                    // This row exists because reservedRows is at least the number of assignments.
                    val row = sheet.getRow(index + 1)
                    values.forEachIndexed { column, value -> row.getCell(column).setCellValue(value) }
                }
            }

            // Creates the DM sheet and the CLASS, TEACHER, SUBJECT and ROOM names that the
            // validations below refer to.
            val catalog = createAssignmentCatalog(workbook, project)
            // headers.indexOf gives -1 when the layout has no such column, and
            // addFormulaValidation then adds nothing.
            addFormulaValidation(sheet, "CLASS", 1, reservedRows, headers.indexOf("Lớp học"))
            addFormulaValidation(sheet, "SUBJECT", 1, reservedRows, headers.indexOf("Môn học"))
            addFormulaValidation(sheet, "TEACHER", 1, reservedRows, headers.indexOf("Giáo viên"))
            addFormulaValidation(sheet, "ROOM", 1, reservedRows, headers.indexOf("Phòng chức năng"))
            workbook.setSheetHidden(workbook.getSheetIndex(catalog), false)
            Files.newOutputStream(destination).use(workbook::write)
        }
    }

    /**
     * Writes the header row and blankRows empty, bordered rows below it, then sets the sheet up
     * for entry and printing. Later steps rely on every cell from column 0 to headers.lastIndex
     * existing in rows 1..blankRows.
     */
    private fun createImportGrid(
        sheet: XSSFSheet,
        headers: List<String>,
        widths: List<Int>,
        blankRows: Int,
        styles: ImportTemplateStyles
    ) {
        sheet.createRow(0).apply {
            // 17.45 points is the height used for both the header row and the entry rows.
            heightInPoints = 17.45f
            headers.forEachIndexed { index, value ->
                createCell(index).apply {
                    setCellValue(value)
                    cellStyle = styles.header
                }
            }
        }
        // Entry rows are numbered 1 to blankRows, each with a styled cell under every header.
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
        widths.forEachIndexed { index, width -> sheet.setColumnWidth(index, width * 256) }
        sheet.createFreezePane(0, 1)
        // Repeats row 0 at the top of every printed page. The -1 column bounds mean no repeating
        // columns.
        sheet.repeatingRows = CellRangeAddress(0, 0, -1, -1)
        sheet.isDisplayGridlines = false
        // Landscape with quarter-inch margins on all four sides.
        sheet.printSetup.landscape = true
        sheet.setMargin(Sheet.LeftMargin, 0.25)
        sheet.setMargin(Sheet.RightMargin, 0.25)
        sheet.setMargin(Sheet.TopMargin, 0.25)
        sheet.setMargin(Sheet.BottomMargin, 0.25)
    }

    /**
     * Builds the hidden DM sheet for the class template. Grades go in rows 0 onward; two rows are
     * left empty, then the three session choices follow. Example: grades 6–9 fill A1:A4 (KHOIHOC),
     * and sessionStart = 6 puts the sessions in A7:A9 (BUOIHOC).
     */
    private fun createClassCatalog(workbook: XSSFWorkbook, sheet: XSSFSheet, lastRow: Int, project: SchoolProject) {
        val catalog = workbook.createSheet("DM")
        // The grades come from the school type, so the drop-down follows the project's level; the
        // default project supplies its own type.
        val grades = project.school.schoolType.grades.map(Int::toString)
        val sessions = listOf("Buổi sáng", "Buổi chiều", "2 buổi")
        grades.forEachIndexed { index, value -> catalog.createRow(index).createCell(0).setCellValue(value) }
        // sessionStart is a 0-based row index. defineName takes 1-based rows, hence the +1 below.
        val sessionStart = grades.size + 2
        sessions.forEachIndexed { index, value ->
            getOrCreateRow(catalog, sessionStart + index).createCell(0).setCellValue(value)
        }
        defineName(workbook, "KHOIHOC", catalog.sheetName, 1, grades.size)
        defineName(workbook, "BUOIHOC", catalog.sheetName, sessionStart + 1, sessionStart + sessions.size)
        // Columns 2 and 3 are fixed and must match the positions of Khối học and Buổi học in
        // CatalogTemplate.CLASS.
        addFormulaValidation(sheet, "KHOIHOC", 1, lastRow, 2)
        addFormulaValidation(sheet, "BUOIHOC", 1, lastRow, 3)
        workbook.setSheetHidden(workbook.getSheetIndex(catalog), true)
    }

    // Builds the "DM" sheet holding the named lists used by the assignment sheet's drop-downs.
    private fun createAssignmentCatalog(workbook: XSSFWorkbook, project: SchoolProject): XSSFSheet {
        val dm = workbook.createSheet("DM")
        // Row cursor shared by the four lists: writeCatalog returns the next free row, and the
        // increment leaves one empty row between lists.
        var row = 0

        // Each list is sorted for the drop-down. Example: 3 classes fill A1:A3, row index 3 stays
        // empty, and teachers start at index 4, which is A5.
        row = writeCatalog(workbook, dm, "CLASS", project.classes.sortedBy { it.code }.map { it.code }, row)
        row++
        row = writeCatalog(workbook, dm, "TEACHER", project.teachers.sortedBy { it.timetableName }.map { it.timetableName }, row)
        row++
        row = writeCatalog(workbook, dm, "SUBJECT", project.subjects.sortedBy { it.code }.map { it.code }, row)
        row++
        writeCatalog(workbook, dm, "ROOM", project.rooms.sortedBy { it.code }.map { it.code }, row)
        // 5632 = 22 × 256, a 22-character column.
        dm.setColumnWidth(0, 5632)
        return dm
    }

    /**
     * Writes values down column A from startRow, names that range, and returns the row index just
     * after it.
     */
    private fun writeCatalog(
        workbook: XSSFWorkbook,
        sheet: XSSFSheet,
        name: String,
        values: List<String>,
        startRow: Int
    ): Int {
        // An empty list is written as one empty cell, so the name still points at a one-row range
        // and never at a reversed one.
        val actualValues = values.ifEmpty { listOf("") }
        actualValues.forEachIndexed { index, value ->
            getOrCreateRow(sheet, startRow + index).createCell(0).setCellValue(value)
        }
        val sheetName = sheet.sheetName  // actual name in workbook ("DM")
        // Converts 0-based rows to 1-based. Starting at index 4 with 3 values gives A5:A7, and the
        // method returns 7.
        defineName(workbook, name, sheetName, startRow + 1, startRow + actualValues.size)
        return startRow + actualValues.size
    }

    /**
     * firstRow and lastRow are 1-based Excel row numbers. The reference is absolute and the sheet
     * name is quoted, so names with spaces or accents still resolve.
     */
    private fun defineName(
        workbook: XSSFWorkbook,
        name: String,
        sheetName: String,
        firstRow: Int,
        lastRow: Int
    ) {
        workbook.createName().apply {
            nameName = name
            refersToFormula = "'$sheetName'!\$A\$$firstRow:\$A\$$lastRow"
        }
    }

    /**
     * Adds a drop-down whose list is the formula text, here always a workbook name, to rows
     * firstRow..lastRow of one column. The range is 0-based.
     */
    private fun addFormulaValidation(
        sheet: XSSFSheet,
        formula: String,
        firstRow: Int,
        lastRow: Int,
        column: Int
    ) {
        // -1 is the "not found" value from indexOf and findColumn, so a missing column is skipped
        // instead of raising an error.
        if (column < 0) return
        val helper = sheet.dataValidationHelper
        val validation = helper.createValidation(
            helper.createFormulaListConstraint(formula),
            CellRangeAddressList(firstRow, lastRow, column, column)
        )
        // Empty cells are accepted; a typed value that is not in the list brings up the error box.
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

    /**
     * Reuses a row an earlier write already created instead of creating it again.
     */
    private fun getOrCreateRow(sheet: XSSFSheet, index: Int): XSSFRow {
        return sheet.getRow(index) ?: sheet.createRow(index)
    }

    /**
     * Builds the full timetable workbook: a summary sheet, the assignment list, then morning,
     * afternoon and combined grids for classes, teachers and rooms. Unselected groups are removed
     * at the end by sheet-name prefix.
     */
    fun exportFullData(
        project: SchoolProject,
        destination: Path,
        includeClasses: Boolean = true,
        includeTeachers: Boolean = true,
        includeRooms: Boolean = true
    ) {
        // At least one of the three groups must be selected.
        require(includeClasses || includeTeachers || includeRooms) { "Chọn ít nhất một đối tượng xuất." }
        // An empty timetable is rejected before any workbook is created.
        require(project.placements.isNotEmpty()) { "Chưa có thời khóa biểu để xuất." }
        XSSFWorkbook().use { workbook ->
            val styles = Styles(workbook)
            // Built once and shared by every sheet, so each grid cell is a map lookup rather than
            // a scan over all placements.
            val index = ExportIndex(project)
            // THONG_TIN and PCGD are added first and are kept whatever is selected, because their
            // names match none of the prefixes removed below.
            createSummarySheet(workbook, project, styles)
            createPcgdReferenceSheet(workbook, project, styles)
            // Classes are ordered by campus id, then code; teachers by timetable name; rooms by
            // code. The same entity list is used by every sheet of a group, so the columns line up
            // across sheets.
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
            // Afternoon and combined sheets exist only when the schedule has an afternoon session;
            // otherwise each group has just its morning sheet.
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
                // The loop runs from the last sheet down to the first so that removing a sheet
                // does not shift the indexes still to be visited.
                val name = workbook.getSheetName(i)
                val skipClass = !includeClasses && name.startsWith("TKB_LOP")
                val skipTeacher = !includeTeachers && name.startsWith("TKB_GV")
                val skipRoom = !includeRooms && name.startsWith("TKB_PHONGHOC")
                // The prefixes are checked with startsWith, so "TKB_LOP" matches TKB_LOP_S,
                // TKB_LOP_C and TKB_LOP_SC.
                if (skipClass || skipTeacher || skipRoom) {
                    workbook.removeSheetAt(i)
                }
            }

            Files.newOutputStream(destination).use(workbook::write)
        }
    }

    /**
     * Writes one sheet with a column per class, showing each slot's subject and teachers, for the
     * chosen session scope.
     */
    fun exportWholeSchoolByTeacher(
        project: SchoolProject,
        destination: Path,
        sessionScope: TimetableSessionScope
    ) {
        require(project.placements.isNotEmpty()) { "Chưa có thời khóa biểu để xuất." }
        require(project.classes.isNotEmpty()) { "Dự án chưa có lớp học để xuất." }
        // An afternoon-only export needs the afternoon session to be enabled. BOTH is accepted
        // either way and handled below.
        require(sessionScope != TimetableSessionScope.AFTERNOON || project.schedule.hasAfternoonSession) {
            "Dự án chưa bật buổi chiều."
        }

        XSSFWorkbook().use { workbook ->
            val styles = Styles(workbook)
            val index = ExportIndex(project)
            // The columns follow campus id, then class code, so the classes of one campus sit next
            // to each other.
            val classEntities = project.classes
                .sortedWith(compareBy({ it.campusId }, { it.code }))
                .map { schoolClass -> ScheduleEntity(schoolClass.id, schoolClass.code) }
            // this refers to the ExcelExporter here. The lambda has the (entityId, day, session,
            // period) shape that the sheet builders call for each cell.
            val cellText: (String, Int, Session, Int) -> String = { classId, day, session, period ->
                cellTextFor(index, this, project, classId, day, session, period)
            }

            when (sessionScope) {
                TimetableSessionScope.MORNING ->
                    createSingleSessionScheduleSheet(
                        workbook = workbook,
                        project = project,
                        session = Session.MORNING,
                        sheetName = "TKB_TOAN_TRUONG_S",
                        entities = classEntities,
                        styles = styles,
                        cellText = cellText
                    )
                TimetableSessionScope.AFTERNOON ->
                    createSingleSessionScheduleSheet(
                        workbook = workbook,
                        project = project,
                        session = Session.AFTERNOON,
                        sheetName = "TKB_TOAN_TRUONG_C",
                        entities = classEntities,
                        styles = styles,
                        cellText = cellText
                    )
                // BOTH gives the two-column-per-class combined sheet only when afternoons exist;
                // otherwise it falls back to the morning sheet.
                TimetableSessionScope.BOTH ->
                    if (project.schedule.hasAfternoonSession) {
                        createCombinedScheduleSheet(
                            workbook = workbook,
                            project = project,
                            name = "TKB_TOAN_TRUONG_SC",
                            entities = classEntities,
                            styles = styles,
                            cellText = cellText
                        )
                    } else {
                        createSingleSessionScheduleSheet(
                            workbook = workbook,
                            project = project,
                            session = Session.MORNING,
                            sheetName = "TKB_TOAN_TRUONG_S",
                            entities = classEntities,
                            styles = styles,
                            cellText = cellText
                        )
                    }
            }

            Files.newOutputStream(destination).use(workbook::write)
        }
    }

    /**
     * Writes one sheet per class, ordered by campus id and then code, each with a day-by-period
     * grid.
     */
    fun exportByClass(project: SchoolProject, destination: Path) {
        require(project.placements.isNotEmpty()) { "Chưa có thời khóa biểu để xuất." }
        require(project.classes.isNotEmpty()) { "Dự án chưa có lớp học để xuất." }

        XSSFWorkbook().use { workbook ->
            val styles = Styles(workbook)
            val index = ExportIndex(project)
            // Records the sheet names taken so far. add returns false for a name already taken,
            // which drives the suffix loop.
            val usedNames = LinkedHashSet<String>()
            project.classes
                .sortedWith(compareBy({ it.campusId }, { it.code }))
                .forEach { schoolClass ->
                    val rawName = "Lớp ${schoolClass.code}"
                    // Excel sheet names may not contain these characters and are limited to 31 chars.
                    val safeName = rawName
                        .replace(Regex("""[\\/?*\[\]:]"""), "_")
                        .take(31)
                    var uniqueName = safeName.ifBlank { "Lớp" }
                    var suffix = 2
                    // Adds _2, _3 and so on until the name is free. Example: classes "10/1" and
                    // "10:1" both clean to "Lớp 10_1"; the second becomes "Lớp 10_1_2". The base
                    // is cut so the result stays within 31 characters.
                    while (!usedNames.add(uniqueName)) {
                        val suffixText = "_$suffix"
                        uniqueName = safeName.take(31 - suffixText.length) + suffixText
                        suffix++
                    }
                    // The shared styles and index are passed in, so each class sheet reuses them.
                    createClassScheduleSheet(workbook, project, schoolClass, uniqueName, styles, index)
                }
            Files.newOutputStream(destination).use(workbook::write)
        }
    }

    /**
     * Lays out one class: metadata rows 0–3, a header row at 4 with TIẾT and "Thứ n" per teaching
     * day, then a morning block and, if enabled, an afternoon block with one row per period.
     */
    private fun createClassScheduleSheet(
        workbook: XSSFWorkbook,
        project: SchoolProject,
        schoolClass: SchoolClass,
        sheetName: String,
        styles: Styles,
        index: ExportIndex
    ) {
        val sheet = workbook.createSheet(sheetName)
        val visibleDays = project.schedule.teachingDays
        // One column for the period number plus one per teaching day.
        val columnCount = visibleDays.size + 1

        // The campus line goes in row 3 through extraLabel, which also makes that row full height.
        createPremiumMetadataRows(
            sheet = sheet,
            project = project,
            sessionName = "LỚP ${schoolClass.code}",
            columns = columnCount,
            styles = styles,
            extraLabel = "Phân hiệu: ${project.campusName(schoolClass.campusId)}"
        )

        val headerRow = sheet.createRow(4).apply { heightInPoints = 25f }
        headerRow.createCell(0).apply {
            setCellValue("TIẾT")
            cellStyle = styles.scheduleHeader
        }
        visibleDays.forEachIndexed { offset, day ->
            headerRow.createCell(offset + 1).apply {
                setCellValue("Thứ $day")
                cellStyle = styles.scheduleHeader
            }
        }

        val assignmentsById = index.assignmentsById
        // Placements of this class only, keyed by (day, (session, period)). If two placements
        // share a slot, associateBy keeps the later one.
        val assignmentsBySlot = project.placements
            .asSequence()
            .filter { assignmentsById[it.assignmentId]?.classId == schoolClass.id }
            .associateBy { placement -> placement.dayOfWeek to (placement.session to placement.period) }

        // Data rows start below the header; the afternoon block continues where the morning one ended.
        var rowIndex = 5
        // The morning block starts at row 5. writeCompactSession returns the next free row, where
        // the afternoon block begins.
        rowIndex = writeCompactSession(
            sheet = sheet,
            rowIndex = rowIndex,
            columnCount = columnCount,
            styles = styles,
            days = visibleDays,
            placementsBySlot = assignmentsBySlot,
            exporter = this,
            project = project,
            index = index,
            session = Session.MORNING,
            title = "BUỔI SÁNG",
            periods = project.schedule.morningPeriods
        )

        if (project.schedule.hasAfternoonSession) {
            rowIndex = writeCompactSession(
                sheet = sheet,
                rowIndex = rowIndex,
                columnCount = columnCount,
                styles = styles,
                days = visibleDays,
                placementsBySlot = assignmentsBySlot,
                exporter = this,
                project = project,
                index = index,
                session = Session.AFTERNOON,
                title = "BUỔI CHIỀU",
                periods = project.schedule.afternoonPeriods
            )
        }

        // Freezes rows 0–4 and the first two columns, and sets column widths and print layout.
        configurePremiumScheduleSheet(sheet, columnCount, 5)
    }

    /**
     * Summary sheet: one label/value row per school setting or count, two columns, no gridlines.
     */
    private fun createSummarySheet(
        workbook: XSSFWorkbook,
        project: SchoolProject,
        styles: Styles
    ) {
        val sheet = workbook.createSheet("THONG_TIN")
        sheet.isDisplayGridlines = false

        // An effective date that displays as blank becomes "Chưa khai báo".
        val effectiveDate = VietnameseDate.display(project.school.effectiveDate).ifBlank { "Chưa khai báo" }
        val entries = listOf(
            "TÊN TRƯỜNG" to project.school.name,
            "NĂM HỌC" to project.school.schoolYear,
            "HỌC KỲ" to project.school.semester.toString(),
            "SỐ TKB" to project.school.timetableNumber.toString(),
            "NGÀY ÁP DỤNG" to effectiveDate,
            "SỐ LỚP" to project.classes.size.toString(),
            "SỐ GIÁO VIÊN" to project.teachers.size.toString(),
            "SỐ TIẾT ĐÃ XẾP" to project.placements.size.toString()
        )

        entries.forEachIndexed { rowIndex, (label, value) ->
            val row = sheet.createRow(rowIndex)
            row.heightInPoints = 23f
            row.createCell(0).apply {
                setCellValue(label)
                cellStyle = styles.summaryLabel
            }
            row.createCell(1).apply {
                setCellValue(value)
                cellStyle = styles.summaryValue
            }
        }

        // 5632 = 22 × 256 and 10752 = 42 × 256, i.e. 22- and 42-character columns.
        sheet.setColumnWidth(0, 5632)
        sheet.setColumnWidth(1, 10752)
    }

    /**
     * Read-only list of assignments with the same columns as the assignment import, resolved to
     * codes and names, in project order.
     */
    private fun createPcgdReferenceSheet(
        workbook: XSSFWorkbook,
        project: SchoolProject,
        styles: Styles
    ) {
        val sheet = workbook.createSheet("PCGD")
        val headers = listOf("TT", "Lớp học", "Môn học", "Giáo viên", "Phòng chức năng", "Số tiết", "Giới hạn")
        val headerRow = sheet.createRow(0)
        headerRow.heightInPoints = 22f

        headers.forEachIndexed { index, title ->
            headerRow.createCell(index).apply {
                setCellValue(title)
                cellStyle = styles.tableHeader
            }
        }

        project.assignments.forEachIndexed { index, assignment ->
            val row = sheet.createRow(index + 1)
            row.heightInPoints = 21f
            // Each lookup is a linear search by id. A reference that is not found gives an empty
            // cell.
            val classCode = project.classes.firstOrNull { it.id == assignment.classId }?.code.orEmpty()
            val subjectCode = project.subjects.firstOrNull { it.id == assignment.subjectId }?.code.orEmpty()
            val teacherNames = assignment.teacherIds
                .mapNotNull { teacherId -> project.teachers.firstOrNull { it.id == teacherId }?.timetableName }
                .joinToString(", ")
            val roomCode = project.rooms.firstOrNull { it.id == assignment.roomId }?.code.orEmpty()
            val values = listOf(
                (index + 1).toString(),
                classCode,
                subjectCode,
                teacherNames,
                roomCode,
                assignment.periodsPerWeek.toString(),
                assignment.maxPeriodsPerSession.toString()
            )

            values.forEachIndexed { cellIndex, value ->
                val cell = row.createCell(cellIndex)
                cell.setCellValue(value)
                // TT, Số tiết and Giới hạn (indexes 0, 5, 6) are centred; the text columns are
                // left-aligned.
                cell.cellStyle = when (cellIndex) {
                    0, 5, 6 -> styles.tableCenter
                    else -> styles.tableBody
                }
            }
        }

        // POI column widths are in units of 1/256 of a character
        listOf(5, 12, 14, 18, 14, 10, 10, 28).forEachIndexed { index, width ->
            sheet.setColumnWidth(index, width * 256)
        }
        sheet.createFreezePane(0, 1)
        sheet.isDisplayGridlines = false
        sheet.printSetup.landscape = true
        // Prints one page wide; fitHeight 0 lets the list run over as many pages as it needs.
        sheet.fitToPage = true
        sheet.printSetup.fitWidth = 1
        sheet.printSetup.fitHeight = 0
    }

    /**
     * Builds one session's grid: columns THỨ, TIẾT, then one per entity. Each teaching day takes
     * one row per period, and the day number sits in a vertically merged cell. cellText supplies
     * every entity cell. Assumes at least one period, because the merge and the day-number cell
     * use the block's first row.
     */
    private fun createSingleSessionScheduleSheet(
        workbook: XSSFWorkbook,
        project: SchoolProject,
        session: Session,
        sheetName: String,
        entities: List<ScheduleEntity>,
        styles: Styles,
        cellText: (String, Int, Session, Int) -> String
    ) {
        val sheet = workbook.createSheet(sheetName)
        val sessionTitle = if (session == Session.MORNING) "BUỔI SÁNG" else "BUỔI CHIỀU"
        // entities.size + 2 columns, so the title block spans the full width of the grid.
        createPremiumMetadataRows(sheet, project, sessionTitle, entities.size + 2, styles)

        val headerRow = sheet.createRow(4)
        headerRow.heightInPoints = 25f
        headerRow.createCell(0).apply {
            setCellValue("THỨ")
            cellStyle = styles.scheduleHeader
        }
        headerRow.createCell(1).apply {
            setCellValue("TIẾT")
            cellStyle = styles.scheduleHeader
        }
        entities.forEachIndexed { index, entity ->
            headerRow.createCell(index + 2).apply {
                setCellValue(entity.label)
                cellStyle = styles.scheduleHeader
            }
        }

        // Rows per day follow the session's own period count. Example: 5 morning periods and days
        // 2–7 give rows 5–9 for day 2, rows 10–14 for day 3, and so on.
        val periods = if (session == Session.MORNING) project.schedule.morningPeriods else project.schedule.afternoonPeriods
        var rowIndex = 5
        project.schedule.teachingDays.forEach { day ->
            val dayStartRow = rowIndex
            repeat(periods) { periodOffset ->
                val period = periodOffset + 1
                // The last period of each day gets the "End" styles, whose medium bottom border
                // separates the days.
                val isLastPeriodOfDay = period == periods
                val row = sheet.createRow(rowIndex++)
                row.heightInPoints = 24f
                // Day-column cells are created blank for every row so the borders are complete.
                // The number is written into the first one once the block is merged.
                row.createCell(0).cellStyle = if (isLastPeriodOfDay) styles.dayBlankEnd else styles.dayBlank
                row.createCell(1).apply {
                    setCellValue(period.toDouble())
                    cellStyle = if (isLastPeriodOfDay) styles.periodEnd else styles.period
                }
                entities.forEachIndexed { entityIndex, entity ->
                    val value = cellText(entity.id, day, session, period)
                    row.createCell(entityIndex + 2).apply {
                        // Blank text leaves the cell without a value but still styled.
                        if (value.isNotBlank()) setCellValue(value)
                        cellStyle = if (isLastPeriodOfDay) styles.scheduleBodyEnd else styles.scheduleBody
                    }
                }
            }
            val firstRow = dayStartRow
            val lastRow = rowIndex - 1
            // Merges column 0 over the day's rows, so the day number appears once per block.
            sheet.addMergedRegion(CellRangeAddress(firstRow, lastRow, 0, 0))
            sheet.getRow(firstRow).getCell(0).apply {
                setCellValue(day.toDouble())
                cellStyle = styles.dayNumber
            }
            // The merged cell's outline is drawn through RegionUtil because the merge shows only
            // the first cell's own style.
            applyMergedDayBorder(sheet, firstRow, lastRow)
        }

        configurePremiumScheduleSheet(sheet, entities.size + 2, 5)
    }

    /**
     * Builds a grid with two columns per entity (morning, afternoon) under a merged entity header,
     * plus a Sáng/Chiều row. Each day takes as many rows as the longer session, and the shorter
     * session's extra cells stay empty.
     */
    private fun createCombinedScheduleSheet(
        workbook: XSSFWorkbook,
        project: SchoolProject,
        name: String,
        entities: List<ScheduleEntity>,
        styles: Styles,
        cellText: (String, Int, Session, Int) -> String,
    ) {
        val sheet = workbook.createSheet(name)
        // Each entity takes two columns: morning and afternoon.
        val columns = 2 + entities.size * 2
        createPremiumMetadataRows(sheet, project, "SÁNG + CHIỀU", columns, styles)

        val header = sheet.createRow(4)
        header.heightInPoints = 22f
        header.createCell(0).apply { setCellValue("THỨ"); cellStyle = styles.scheduleHeader }
        header.createCell(1).apply { setCellValue("TIẾT"); cellStyle = styles.scheduleHeader }
        entities.forEachIndexed { index, entity ->
            val start = 2 + index * 2
            header.createCell(start).apply { setCellValue(entity.label); cellStyle = styles.scheduleHeader }
            header.createCell(start + 1).apply { cellStyle = styles.scheduleHeader }
            // The entity label cell spans its two session columns in header row 4. The second cell
            // is created only to carry the header border.
            sheet.addMergedRegion(CellRangeAddress(4, 4, start, start + 1))
        }

        val sessionRow = sheet.createRow(5)
        sessionRow.heightInPoints = 19f
        sessionRow.createCell(0).apply { cellStyle = styles.scheduleHeader }
        sessionRow.createCell(1).apply { cellStyle = styles.scheduleHeader }
        entities.indices.forEach { index ->
            val start = 2 + index * 2
            sessionRow.createCell(start).apply { setCellValue("Sáng"); cellStyle = styles.sessionHeader }
            sessionRow.createCell(start + 1).apply { setCellValue("Chiều"); cellStyle = styles.sessionHeader }
        }

        // Example: 5 morning and 4 afternoon periods give 5 rows per day, and the afternoon cell
        // of period 5 is left empty.
        val maxPeriods = maxOf(project.schedule.morningPeriods, project.schedule.afternoonPeriods)
        var rowIndex = 6
        project.schedule.teachingDays.forEach { day ->
            val dayStart = rowIndex
            for (period in 1..maxPeriods) {
                val isDayEnd = period == maxPeriods
                val row = sheet.createRow(rowIndex++)
                row.heightInPoints = 23f
                row.createCell(0).apply { cellStyle = if (isDayEnd) styles.dayBlankEnd else styles.dayBlank }
                row.createCell(1).apply {
                    setCellValue(period.toDouble())
                    cellStyle = if (isDayEnd) styles.periodEnd else styles.period
                }
                entities.forEachIndexed { index, entity ->
                    val start = 2 + index * 2
                    // cellText is only called for periods that exist in that session.
                    val morningText = if (period <= project.schedule.morningPeriods) cellText(entity.id, day, Session.MORNING, period) else ""
                    val afternoonText = if (period <= project.schedule.afternoonPeriods) cellText(entity.id, day, Session.AFTERNOON, period) else ""
                    row.createCell(start).apply {
                        if (morningText.isNotBlank()) setCellValue(morningText)
                        cellStyle = if (isDayEnd) styles.scheduleBodyEnd else styles.scheduleBody
                    }
                    row.createCell(start + 1).apply {
                        if (afternoonText.isNotBlank()) setCellValue(afternoonText)
                        cellStyle = if (isDayEnd) styles.scheduleBodyEnd else styles.scheduleBody
                    }
                }
            }
            val dayEnd = rowIndex - 1
            sheet.addMergedRegion(CellRangeAddress(dayStart, dayEnd, 0, 0))
            sheet.getRow(dayStart).getCell(0).apply {
                setCellValue(day.toDouble())
                cellStyle = styles.dayNumber
            }
            applyMergedDayBorder(sheet, dayStart, dayEnd)
        }
        // Six frozen header rows (metadata rows 0–3, the entity row and the session row). combined
        // = true selects the narrower columns and 70% zoom.
        configurePremiumScheduleSheet(sheet, columns, headerRows = 6, combined = true)
    }

    /**
     * Fills rows 0–3 with the school block on the left (columns 0–1) and the timetable title,
     * session name, date and optional extra line on the right (column 2 to columns - 1). Each
     * right-hand line is merged across its span.
     */
    private fun createPremiumMetadataRows(
        sheet: Sheet,
        project: SchoolProject,
        sessionName: String,
        columns: Int,
        styles: Styles,
        extraLabel: String? = null,
    ) {
        val leftStart = 0
        val leftEnd = 1
        // The title starts at column 2 when there are at least 3 columns. With 2 columns it moves
        // to column 1 and the school block is not merged; with 8 columns it spans 2–7.
        val rightStart = 2.coerceAtMost((columns - 1).coerceAtLeast(0))
        val rightEnd = columns - 1
        sheet.createRow(0).apply {
            heightInPoints = 30f
            createCell(leftStart).apply { setCellValue(project.school.name.uppercase()); cellStyle = styles.schoolInfoBold }
        }
        sheet.createRow(1).apply {
            heightInPoints = 23f
            createCell(leftStart).apply { setCellValue("Năm học ${project.school.schoolYear}"); cellStyle = styles.schoolInfo }
        }
        sheet.createRow(2).apply {
            heightInPoints = 19f
            createCell(leftStart).apply { setCellValue("Học kỳ ${project.school.semester}"); cellStyle = styles.schoolInfo }
        }
        sheet.createRow(3).apply {
            // Without an extra label, row 3 is a thin 7-point spacer.
            heightInPoints = if (extraLabel.isNullOrBlank()) 7f else 19f
        }
        // The school block on the left is merged only when the title starts at column 2.
        if (rightStart >= 2) {
            sheet.addMergedRegion(CellRangeAddress(0, 0, leftStart, leftEnd))
            sheet.addMergedRegion(CellRangeAddress(1, 1, leftStart, leftEnd))
            sheet.addMergedRegion(CellRangeAddress(2, 2, leftStart, leftEnd))
        }
        // Merges are only added when the span is wider than one column, since a one-cell merged
        // region is not valid in Excel.
        if (rightEnd >= rightStart) {
            sheet.getRow(0).createCell(rightStart).apply { setCellValue("THỜI KHÓA BIỂU SỐ ${project.school.timetableNumber}"); cellStyle = styles.scheduleTitle }
            if (rightEnd > rightStart) sheet.addMergedRegion(CellRangeAddress(0, 0, rightStart, rightEnd))
            sheet.getRow(1).createCell(rightStart).apply { setCellValue(sessionName); cellStyle = styles.scheduleSessionTitle }
            if (rightEnd > rightStart) sheet.addMergedRegion(CellRangeAddress(1, 1, rightStart, rightEnd))
            // A date that displays as blank is printed as a fill-in placeholder.
            val dateText = VietnameseDate.display(project.school.effectiveDate).ifBlank { ".../.../...." }
            sheet.getRow(2).createCell(rightStart).apply { setCellValue("Áp dụng từ ngày $dateText"); cellStyle = styles.scheduleDate }
            if (rightEnd > rightStart) sheet.addMergedRegion(CellRangeAddress(2, 2, rightStart, rightEnd))
            if (!extraLabel.isNullOrBlank()) {
                sheet.getRow(3).createCell(rightStart).apply { setCellValue(extraLabel); cellStyle = styles.scheduleDate }
                if (rightEnd > rightStart) sheet.addMergedRegion(CellRangeAddress(3, 3, rightStart, rightEnd))
            }
        }
        sheet.setDisplayGridlines(false)
    }

    /**
     * Draws medium top, bottom and left borders and a thin right border around the merged day
     * cell, across every row it covers.
     */
    private fun applyMergedDayBorder(sheet: Sheet, firstRow: Int, lastRow: Int) {
        val region = CellRangeAddress(firstRow, lastRow, 0, 0)
        RegionUtil.setBorderTop(BorderStyle.MEDIUM, region, sheet)
        RegionUtil.setBorderBottom(BorderStyle.MEDIUM, region, sheet)
        RegionUtil.setBorderLeft(BorderStyle.MEDIUM, region, sheet)
        RegionUtil.setBorderRight(BorderStyle.THIN, region, sheet)
    }

    /**
     * Shared finishing step for the timetable sheets: freeze panes, column widths, repeating print
     * headers, one-page-wide landscape printing and zoom.
     */
    private fun configurePremiumScheduleSheet(sheet: Sheet, columns: Int, headerRows: Int, combined: Boolean = false) {
        // Freezes the day and period columns (0–1) and all header rows.
        sheet.createFreezePane(2, headerRows)
        if (combined) {
            // Combined grids use 6-character day and period columns and 12-character session
            // columns.
            sheet.setColumnWidth(0, 256 * 6)
            sheet.setColumnWidth(1, 256 * 6)
            for (col in 2 until columns) sheet.setColumnWidth(col, 256 * 12)
        } else {
            // Single-session grids use an 8-character day column and 20 characters for every other
            // column, the period column included.
            sheet.setColumnWidth(0, 256 * 8)
            for (col in 1 until columns) sheet.setColumnWidth(col, 256 * 20)
        }
        // Rows 0..headerRows-1 repeat on each printed page.
        sheet.setRepeatingRows(CellRangeAddress(0, headerRows - 1, -1, -1))
        sheet.printSetup.landscape = true
        // Scales the sheet to one page wide; fitHeight 0 leaves the page count down the sheet
        // open.
        sheet.setFitToPage(true)
        sheet.printSetup.fitWidth = 1
        sheet.printSetup.fitHeight = 0
        sheet.setMargin(Sheet.LeftMargin, 0.25)
        sheet.setMargin(Sheet.RightMargin, 0.25)
        sheet.setMargin(Sheet.TopMargin, 0.25)
        sheet.setMargin(Sheet.BottomMargin, 0.25)
        sheet.setHorizontallyCenter(true)
        // setZoom is an XSSFSheet call, so it is skipped for other sheet types.
        if (sheet is XSSFSheet) sheet.setZoom(if (combined) 70 else 85)
    }

    /**
     * Text for one room slot: each placement becomes "subject - class". Duplicates are removed and
     * the rest are joined with " / ". Example: "TOAN - 10A1 / LY - 10A2".
     */
    private fun roomCell(project: SchoolProject, placements: List<LessonPlacement>, index: ExportIndex): String =
        placements.mapNotNull { placement ->
            val assignment = index.assignmentsById[placement.assignmentId] ?: return@mapNotNull null
            val subjectCode = index.subjectsById[assignment.subjectId]?.code.orEmpty()
            val classCode = index.classesById[assignment.classId]?.code.orEmpty()
            // A missing subject or class code is dropped, so the " - " separator only appears when
            // both are present.
            listOf(subjectCode, classCode).filter { it.isNotBlank() }.joinToString(" - ")
        }.distinct().joinToString(" / ")

    // Pairs a sheet with its class header row, or null when the sheet has none.
    private val sheetWithClassHeader = fun (sheet: Sheet): Pair<Sheet, Row>? {
        val header = findClassHeaderRow(sheet) ?: return null
        return sheet to header
    }

    /**
     * Text for one class slot: the subject code and the teachers' timetable names joined with ",".
     * Missing parts are dropped, giving "TOAN - An,Binh" or just "TOAN".
     */
    private fun classCell(project: SchoolProject, placement: LessonPlacement, index: ExportIndex): String {
        val assignment = index.assignmentsById[placement.assignmentId] ?: return ""
        val parts = listOf(
            index.subjectsById[assignment.subjectId]?.code.orEmpty(),
            assignment.teacherIds.mapNotNull { index.teachersById[it]?.timetableName }.joinToString(",")
        ).filter { it.isNotBlank() }
        return parts.joinToString(" - ")
    }

    /**
     * Text for one teacher slot, which can hold several placements. The distinct subject codes are
     * joined with "/" and the distinct class codes with ", ". Example: "TOAN - 10A1, 10A2".
     */
    private fun teacherCell(project: SchoolProject, placements: List<LessonPlacement>, index: ExportIndex): String {
        val assignments = placements.mapNotNull { index.assignmentsById[it.assignmentId] }
        val subjectCodes = assignments.mapNotNull { index.subjectsById[it.subjectId]?.code }.distinct()
        val classCodes = assignments.mapNotNull { index.classesById[it.classId]?.code }.distinct()
        val lines = listOf(subjectCodes.joinToString("/"), classCodes.joinToString(", "))
        return lines.filter { it.isNotBlank() }.joinToString(" - ")
    }

    /**
     * Built once per export. Maps by id, plus three slot maps that turn each placement into one
     * class entry, one entry per teacher, and one room entry when a room is set.
     */
    private class ExportIndex(project: SchoolProject) {
        val assignmentsById: Map<String, TeachingAssignment> = project.assignments.associateBy { it.id }
        val subjectsById: Map<String, Subject> = project.subjects.associateBy { it.id }
        val classesById: Map<String, SchoolClass> = project.classes.associateBy { it.id }
        val teachersById: Map<String, Teacher> = project.teachers.associateBy { it.id }
        /**
         * One placement per class slot; a later placement in the same slot replaces the earlier
         * one.
         */
        val classSlots = linkedMapOf<ExportSlotKey, LessonPlacement>()
        /**
         * Teacher and room slots keep a list, because several placements can share a teacher or a
         * room in one period.
         */
        val teacherSlots = linkedMapOf<ExportSlotKey, MutableList<LessonPlacement>>()
        val roomSlots = linkedMapOf<ExportSlotKey, MutableList<LessonPlacement>>()

        init {
            // Index each placement by class, by every teacher and by room for the same time slot.
            project.placements.forEach { placement ->
                val assignment = assignmentsById[placement.assignmentId] ?: return@forEach
                // Builds the key for any entity id at this placement's day, session and period, so
                // the class, teacher and room keys differ only in their id.
                val slot = { entityId: String ->
                    ExportSlotKey(entityId, placement.dayOfWeek, placement.session, placement.period)
                }
                classSlots[slot(assignment.classId)] = placement
                assignment.teacherIds.forEach { teacherId ->
                    teacherSlots.getOrPut(slot(teacherId)) { mutableListOf() }.add(placement)
                }
                assignment.roomId?.let { roomId ->
                    roomSlots.getOrPut(slot(roomId)) { mutableListOf() }.add(placement)
                }
            }
        }

        /**
         * These nine entry points all go to one of three lookups. The session named in the method
         * name is not checked; the lookup uses the session argument.
         */
        fun sessionCellMorningClass(exporter: ExcelExporter, project: SchoolProject, entityId: String, day: Int, session: Session, period: Int) =
            classText(exporter, project, entityId, day, session, period)
        fun sessionCellAfternoonClass(exporter: ExcelExporter, project: SchoolProject, entityId: String, day: Int, session: Session, period: Int) =
            classText(exporter, project, entityId, day, session, period)
        fun combinedCellClass(exporter: ExcelExporter, project: SchoolProject, entityId: String, day: Int, session: Session, period: Int) =
            classText(exporter, project, entityId, day, session, period)
        fun sessionCellMorningTeacher(exporter: ExcelExporter, project: SchoolProject, entityId: String, day: Int, session: Session, period: Int) =
            teacherText(exporter, project, entityId, day, session, period)
        fun sessionCellAfternoonTeacher(exporter: ExcelExporter, project: SchoolProject, entityId: String, day: Int, session: Session, period: Int) =
            teacherText(exporter, project, entityId, day, session, period)
        fun combinedCellTeacher(exporter: ExcelExporter, project: SchoolProject, entityId: String, day: Int, session: Session, period: Int) =
            teacherText(exporter, project, entityId, day, session, period)
        fun sessionCellMorningRoom(exporter: ExcelExporter, project: SchoolProject, entityId: String, day: Int, session: Session, period: Int) =
            roomText(exporter, project, entityId, day, session, period)
        fun sessionCellAfternoonRoom(exporter: ExcelExporter, project: SchoolProject, entityId: String, day: Int, session: Session, period: Int) =
            roomText(exporter, project, entityId, day, session, period)
        fun combinedCellRoom(exporter: ExcelExporter, project: SchoolProject, entityId: String, day: Int, session: Session, period: Int) =
            roomText(exporter, project, entityId, day, session, period)

        /** The text of one class, teacher or room cell; "" for a free slot. */
        fun classText(exporter: ExcelExporter, project: SchoolProject, entityId: String, day: Int, session: Session, period: Int): String =
            classSlots[ExportSlotKey(entityId, day, session, period)]?.let { exporter.classCell(project, it, this) }.orEmpty()
        /**
         * Empty when the teacher has nothing in the slot; otherwise the combined text of all
         * placements there.
         */
        fun teacherText(exporter: ExcelExporter, project: SchoolProject, entityId: String, day: Int, session: Session, period: Int): String =
            teacherSlots[ExportSlotKey(entityId, day, session, period)]?.let { exporter.teacherCell(project, it, this) }.orEmpty()
        /**
         * Empty when the room is free; otherwise every placement sharing the room in that slot,
         * combined.
         */
        fun roomText(exporter: ExcelExporter, project: SchoolProject, entityId: String, day: Int, session: Session, period: Int): String =
            roomSlots[ExportSlotKey(entityId, day, session, period)]?.let { exporter.roomCell(project, it, this) }.orEmpty()
    }

    /**
     * The whole-school cell function: class text for one class slot.
     */
    private fun cellTextFor(index: ExportIndex, exporter: ExcelExporter, project: SchoolProject, classId: String, day: Int, session: Session, period: Int): String =
        index.classText(exporter, project, classId, day, session, period)

    // Classes go by campus, then code.
    private fun sortClassByFirstKey(schoolClass: SchoolClass): Comparable<*> = schoolClass.campusId
    /**
     * The second comparator key, applied only when two classes have the same campus id.
     */
    private fun sortClassBySecondKey(schoolClass: SchoolClass): Comparable<*> = schoolClass.code

    /**
     * Column layout of each catalog import sheet: header texts, widths in characters (one per
     * header) and the number of empty entry rows. Code elsewhere finds columns by header text, so
     * renaming a header changes which columns get hidden, filled or validated.
     */
    private enum class CatalogTemplate(
        val headers: List<String>,
        val widths: List<Int>,
        val blankRows: Int = 500
    ) {
        TEACHER(
            headers = listOf("TT", "Họ và tên", "Tổ/Bộ môn", "Ghi chú", "ID nội bộ"),
            widths = listOf(5, 30, 18, 28, 12),
            blankRows = 500
        ),
        /**
         * createClassCatalog hard-codes columns 2 and 3 for Khối học and Buổi học, so those two
         * headers must stay at those positions.
         */
        CLASS(
            headers = listOf("TT", "Tên lớp", "Khối học", "Buổi học", "Cơ sở/Phân hiệu", "Ghi chú", "ID nội bộ"),
            widths = listOf(5, 18, 13, 13, 28, 28, 12),
            blankRows = 300
        ),
        SUBJECT(
            headers = listOf("TT", "Tên môn học", "Mã môn học", "Ghi chú", "ID nội bộ"),
            widths = listOf(5, 24, 14, 28, 12),
            blankRows = 300
        ),
        ROOM(
            headers = listOf("TT", "Tên phòng chức năng", "Mã phòng chức năng", "Ghi chú", "ID nội bộ"),
            widths = listOf(5, 24, 14, 28, 12),
            blankRows = 300
        )
    }

    /**
     * Data-class equality makes two keys with the same id, day, session and period find the same
     * map entry.
     */
    private data class ExportSlotKey(
        val entityId: String,
        val day: Int,
        val session: Session,
        val period: Int
    )

    /**
     * Entity id for lookups and the label shown in its header cell.
     */
    private data class ScheduleEntity(
        val id: String,
        val label: String
    )

    /**
     * Three styles for the import grid: grey bold header, left-aligned body and centred body. All
     * use a thin border on every side and 10-point Times New Roman.
     */
    private class ImportTemplateStyles(workbook: XSSFWorkbook) {
        /**
         * Sets all four borders to thin on a style.
         */
        private val thinBorder: (XSSFCellStyle) -> Unit = { style: XSSFCellStyle ->
            style.borderTop = BorderStyle.THIN
            style.borderBottom = BorderStyle.THIN
            style.borderLeft = BorderStyle.THIN
            style.borderRight = BorderStyle.THIN
        }

        /**
         * Each style gets its own font object; fonts are created once per workbook here and not
         * per cell.
         */
        val header = workbook.createCellStyle().apply {
            thinBorder(this)
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            fillForegroundColor = IndexedColors.GREY_25_PERCENT.index
            fillPattern = FillPatternType.SOLID_FOREGROUND
            setFont(workbook.createFont().apply {
                fontName = "Times New Roman"
                fontHeightInPoints = 10
                bold = true
            })
        }

        val body = workbook.createCellStyle().apply {
            thinBorder(this)
            alignment = HorizontalAlignment.LEFT
            verticalAlignment = VerticalAlignment.CENTER
            setFont(workbook.createFont().apply {
                fontName = "Times New Roman"
                fontHeightInPoints = 10
            })
        }

        val center = workbook.createCellStyle().apply {
            thinBorder(this)
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(workbook.createFont().apply {
                fontName = "Times New Roman"
                fontHeightInPoints = 10
            })
        }
    }

    // Named cell formats of one workbook, all in Times New Roman.
    private class Styles(private val workbook: XSSFWorkbook) {
        /**
         * Left-aligned 11-point bold, for the school name in row 0.
         */
        val schoolInfoBold = workbook.createCellStyle().apply {
            alignment = HorizontalAlignment.LEFT
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(11, true))
        }
        val schoolInfo = workbook.createCellStyle().apply {
            alignment = HorizontalAlignment.LEFT
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(10, true))
        }
        val scheduleTitle = workbook.createCellStyle().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(24, true))
        }
        val scheduleSessionTitle = workbook.createCellStyle().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(14, true))
        }
        val scheduleDate = workbook.createCellStyle().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(10, true))
        }
        /**
         * Medium top and bottom borders with wrapped text, so long entity names can wrap within
         * the 25-point header row.
         */
        val scheduleHeader = workbook.createCellStyle().mediumHeaderBorder().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            wrapText = true
            setFont(font(10, true))
        }
        val sessionHeader = workbook.createCellStyle().thinBorder().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(9, true))
        }
        val scheduleBody = workbook.createCellStyle().thinBorder().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            wrapText = true
            setFont(font(9))
        }
        /**
         * Same as scheduleBody but with a medium bottom border, used on the last period row of
         * each day.
         */
        val scheduleBodyEnd = workbook.createCellStyle().thinBorder().apply {
            borderBottom = BorderStyle.MEDIUM
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            wrapText = true
            setFont(font(9))
        }
        val period = workbook.createCellStyle().thinBorder().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(9))
        }
        val periodEnd = workbook.createCellStyle().thinBorder().apply {
            borderBottom = BorderStyle.MEDIUM
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(9))
        }
        /**
         * Border-only style for the day-column cells under the merged day number.
         */
        val dayBlank = workbook.createCellStyle().thinBorder()
        val dayBlankEnd = workbook.createCellStyle().thinBorder().apply {
            borderBottom = BorderStyle.MEDIUM
        }
        /**
         * The merged day-number cell, in 24-point bold, with the same border pattern that
         * applyMergedDayBorder draws around the merged region.
         */
        val dayNumber = workbook.createCellStyle().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            borderTop = BorderStyle.MEDIUM
            borderBottom = BorderStyle.MEDIUM
            borderLeft = BorderStyle.MEDIUM
            borderRight = BorderStyle.THIN
            setFont(font(24, true))
        }
        val summaryLabel = workbook.createCellStyle().thinBorder().apply {
            alignment = HorizontalAlignment.LEFT
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(10, true))
        }
        val summaryValue = workbook.createCellStyle().thinBorder().apply {
            alignment = HorizontalAlignment.LEFT
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(10))
        }
        val tableHeader = workbook.createCellStyle().mediumHeaderBorder().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(10, true))
        }
        val tableBody = workbook.createCellStyle().thinBorder().apply {
            alignment = HorizontalAlignment.LEFT
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(10))
        }
        val tableCenter = workbook.createCellStyle().thinBorder().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(font(10))
        }

        /**
         * Creates a new workbook font each time it is called. The sizes are in points and the face
         * is Times New Roman.
         */
        private fun font(size: Int, bold: Boolean = false): XSSFFont {
            return workbook.createFont().apply {
                fontName = "Times New Roman"
                fontHeightInPoints = size.toShort()
                this.bold = bold
            }
        }

        /**
         * Returns the receiver so it can be chained before apply.
         */
        private fun XSSFCellStyle.thinBorder(): XSSFCellStyle {
            borderTop = BorderStyle.THIN
            borderBottom = BorderStyle.THIN
            borderLeft = BorderStyle.THIN
            borderRight = BorderStyle.THIN
            return this
        }

        // Medium top and bottom, thin left and right.
        private fun XSSFCellStyle.mediumHeaderBorder(): XSSFCellStyle {
            borderTop = BorderStyle.MEDIUM
            borderBottom = BorderStyle.MEDIUM
            borderLeft = BorderStyle.THIN
            borderRight = BorderStyle.THIN
            return this
        }
    }

    /**
     * The header sets hold normalized text, as produced by normalizeImportHeader, so accents,
     * case, spaces and punctuation do not matter.
     */
    private companion object {
        // Normalized header names used to recognize the class import columns.
        val CLASS_NAME_HEADERS = setOf("tenlop", "malop", "lophoc", "lop", "classname", "class")
        /**
         * Any of these marks the grade column; the campus column is inserted just to its right.
         */
        val GRADE_HEADERS = setOf("khoihoc", "khoi", "grade", "nam")
        /**
         * A header matching any of these means the class sheet already has a campus column, and
         * none is inserted.
         */
        val CAMPUS_HEADERS = setOf("cosophanhieu", "coso", "phanhieu", "phanhieu1", "phanhieu2", "campus", "branch")

        // Writes one session block: a header row with the title, then one row per period with a cell per day.
        private fun writeCompactSession(
            sheet: XSSFSheet,
            rowIndex: Int,
            columnCount: Int,
            styles: Styles,
            days: List<Int>,
            placementsBySlot: Map<Pair<Int, Pair<Session, Int>>, LessonPlacement>,
            exporter: ExcelExporter,
            project: SchoolProject,
            index: ExportIndex,
            session: Session,
            title: String,
            periods: Int
        ): Int {
            // Each post-increment of the cursor claims the next row, so the returned index points
            // just below the session block.
            var next = rowIndex
            // The title goes in column 0 and every other column gets the same style, so the
            // session band has borders across the full width.
            sheet.createRow(next++).apply {
                heightInPoints = 20f
                createCell(0).apply {
                    setCellValue(title)
                    cellStyle = styles.sessionHeader
                }
                // Columns 1..columnCount-1 get the band style without text.
                for (i in 1 until columnCount) createCell(i).cellStyle = styles.sessionHeader
            }
            // Periods are 1-based. Zero periods write only the header row.
            for (period in 1..periods) {
                // One row per period. Column 0 holds the number; each day column holds that slot's
                // class text, or stays empty.
                sheet.createRow(next++).apply {
                    heightInPoints = 24f
                    createCell(0).apply {
                        setCellValue(period.toDouble())
                        cellStyle = styles.period
                    }
                    days.forEachIndexed { dayIndex, day ->
                        createCell(dayIndex + 1).apply {
                            // The key is (day, (session, period)), matching the map built in
                            // createClassScheduleSheet. A slot without a placement keeps only its
                            // style.
                            placementsBySlot[day to (session to period)]?.let { placement ->
                                setCellValue(exporter.classCell(project, placement, index))
                            }
                            cellStyle = styles.scheduleBody
                        }
                    }
                }
            }
            // next is one row past the last period, where the caller starts the next block.
            return next
        }
    }
}
