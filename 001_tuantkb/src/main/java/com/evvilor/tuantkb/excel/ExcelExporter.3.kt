package com.evvilor.tuantkb.excel

import com.evvilor.tuantkb.domain.SchoolProject
import java.nio.file.Path
import kotlin.io.path.outputStream
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class ExcelExporter {

    fun exportSolveDiagnostics(rows: List<SolveDiagnosticExportRow>, destination: Path) {
        // An empty list fails here, before any workbook is built or the destination is opened, so
        // no file is written.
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
            // Styles are created once and shared by every cell, so the workbook's style count
            // stays constant however many rows are added.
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
                // Data starts one row down because row 0 holds the header.
                val row = sheet.createRow(rowIndex + 1)
                values.forEachIndexed { columnIndex, value ->
                    row.createCell(columnIndex).apply {
                        setCellValue(value)
                        cellStyle = wrapStyle
                    }
                }
                // Every data row gets the same fixed height, whatever the length of its text.
                row.heightInPoints = 42f
            }
            // Widths follow the header's column order. POI measures width in 1/256 of a character,
            // so 18 becomes 4608.
            listOf(18, 24, 12, 10, 28, 14, 52, 60, 24).forEachIndexed { index, width ->
                sheet.setColumnWidth(index, width * 256)
            }
            // Freezes only the header row and no columns, so the header stays visible while
            // scrolling.
            sheet.createFreezePane(0, 1)
            // Row 0 is the header and data fills rows 1..rows.size, so this range spans the header
            // plus every data row; with 3 diagnostics it covers rows 0 to 3.
            sheet.setAutoFilter(CellRangeAddress(0, rows.size, 0, header.lastIndex))
            // Writing happens inside the workbook's use block, so the stream closes before the
            // workbook does.
            destination.outputStream().use(workbook::write)
        }
    }

    fun exportTeacherTemplate(destination: Path) = exportCatalogTemplate(destination, CatalogTemplate.TEACHER)

    fun exportClassTemplate(destination: Path, project: SchoolProject = SchoolProject()) =
        exportCatalogTemplate(destination, CatalogTemplate.CLASS, project)

    fun exportSubjectTemplate(destination: Path) = exportCatalogTemplate(destination, CatalogTemplate.SUBJECT)

    fun exportRoomTemplate(destination: Path, project: SchoolProject = SchoolProject()) =
        exportCatalogTemplate(destination, CatalogTemplate.ROOM, project)

    fun exportTeacherCatalog(project: SchoolProject, destination: Path) =
        exportCatalogData(project, destination, CatalogTemplate.TEACHER)

    fun exportClassCatalog(project: SchoolProject, destination: Path) =
        exportCatalogData(project, destination, CatalogTemplate.CLASS)

    fun exportSubjectCatalog(project: SchoolProject, destination: Path) =
        exportCatalogData(project, destination, CatalogTemplate.SUBJECT)

    fun exportRoomCatalog(project: SchoolProject, destination: Path) =
        exportCatalogData(project, destination, CatalogTemplate.ROOM)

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
        // Unlike the template export, exporting requires at least one assignment, and fails before
        // anything is written.
        require(project.assignments.isNotEmpty()) { "Chưa có phân công giảng dạy để xuất." }
        exportAssignmentWorkbook(project, destination, includeAssignments = true, layout)
    }

    private fun exportCatalogTemplate(
        destination: Path,
        template: CatalogTemplate,
        project: SchoolProject = SchoolProject(),
    ) {
        XSSFWorkbook().use { workbook ->
            val styles = ImportTemplateStyles(workbook)
            val sheet = workbook.createSheet("###")
            createImportGrid(sheet, template.headers, template.widths, template.blankRows, styles)
            configureCatalogSheet(workbook, sheet, template, template.blankRows, project)
            addCampusCatalogColumn(workbook, sheet, template, project, template.blankRows)
            destination.outputStream().use(workbook::write)
        }
    }

}
