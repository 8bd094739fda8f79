package com.evvilor.tuantkb.excel

import com.evvilor.tuantkb.domain.AssignmentImportResult
import com.evvilor.tuantkb.domain.ImportIssue
import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.SchoolProject
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.nio.file.Files
import java.nio.file.Path

class ExcelExporter {
    private companion object {
        // Normalized header names used to recognize the class import columns.
        val CLASS_NAME_HEADERS = setOf("tenlop", "malop", "lophoc")
        val GRADE_HEADERS = setOf("khoihoc", "khoi")
        val CAMPUS_HEADERS = setOf("cosophanhieu", "coso", "phanhieu", "phanhieu1", "phanhieu2")
    }

    fun exportAssignmentImportReport(destination: Path, result: AssignmentImportResult) {
        XSSFWorkbook().use { workbook ->
            val sheet = workbook.createSheet("LỖI_PCGD")
            sheet.createRow(0).apply {
                listOf("Sheet", "Dòng Excel", "Mức độ", "Nội dung và hướng sửa").forEachIndexed { index, text ->
                    createCell(index).setCellValue(text)
                }
            }
            // Data starts at row 1 because row 0 holds the header.
            result.issues.forEachIndexed { index, issue ->
                val row = sheet.createRow(index + 1)
                row.createCell(0).setCellValue(result.sheetName.orEmpty())
                issue.row?.let { row.createCell(1).setCellValue(it.toDouble()) }
                row.createCell(2).setCellValue(issue.severity.name)
                row.createCell(3).setCellValue(issue.message)
            }
            // POI column widths are in 1/256 of a character width, so 24 * 256 = 6144 gives about
            // 24 characters.
            listOf(24, 14, 16, 100).forEachIndexed { index, width -> sheet.setColumnWidth(index, width * 256) }
            // Freezing the first row keeps the header visible while scrolling.
            sheet.createFreezePane(0, 1)
            Files.newOutputStream(destination).use(workbook::write)
        }
    }

    /**
     * Copies the source workbook, appends the LỖI_NHẬP and HƯỚNG_DẪN sheets, and writes the result
     * to destination.
     */
    fun exportImportErrorWorkbook(source: Path, destination: Path, issues: List<ImportIssue>, project: SchoolProject) {
        // Only warnings are not enough to export; without at least one ERROR issue this throws
        // IllegalArgumentException.
        require(issues.any { it.severity == IssueSeverity.ERROR }) { "Không có lỗi import để xuất." }
        Files.newInputStream(source).use { sourceStream ->
            WorkbookFactory.create(sourceStream).use { workbook ->
                // Drop sheets left over from a previous error export before recreating them.
                workbook.getSheet("LỖI_NHẬP")?.let { workbook.removeSheetAt(workbook.getSheetIndex(it)) }
                workbook.getSheet("HƯỚNG_DẪN")?.let { workbook.removeSheetAt(workbook.getSheetIndex(it)) }
                // Styles are created once and shared by every cell, which keeps the workbook's
                // style count from growing with the number of issues.
                val headerStyle = workbook.createCellStyle().apply {
                    fillForegroundColor = IndexedColors.DARK_RED.index
                    fillPattern = FillPatternType.SOLID_FOREGROUND
                    setFont(workbook.createFont().apply { bold = true; color = IndexedColors.WHITE.index })
                    alignment = HorizontalAlignment.CENTER
                }
                val wrapStyle = workbook.createCellStyle().apply { wrapText = true; verticalAlignment = VerticalAlignment.TOP }
                // This runs after the old error and guide sheets are removed and before the new
                // ones are created, so at this point the workbook holds only the source sheets.
                ensureCampusColumnForClassImport(workbook, project)
                val errorSheet = workbook.createSheet("LỖI_NHẬP")
                val headerRow = errorSheet.createRow(0)
                listOf("Dòng", "Mức độ", "Nội dung cần sửa").forEachIndexed { index, text ->
                    headerRow.createCell(index).apply { setCellValue(text); cellStyle = headerStyle }
                }
                issues.forEachIndexed { index, issue ->
                    val row = errorSheet.createRow(index + 1)
                    // A missing row is written as 0 here, while the assignment report leaves that
                    // cell blank.
                    row.createCell(0).setCellValue(issue.row?.toDouble() ?: 0.0)
                    row.createCell(1).setCellValue(issue.severity.name)
                    row.createCell(2).apply { setCellValue(issue.message); cellStyle = wrapStyle }
                    // Every issue row gets the same fixed height, whatever the message length.
                    row.heightInPoints = 34f
                }
                errorSheet.setColumnWidth(0, 10 * 256)
                errorSheet.setColumnWidth(1, 14 * 256)
                errorSheet.setColumnWidth(2, 90 * 256)
                errorSheet.createFreezePane(0, 1)
                val guide = workbook.createSheet("HƯỚNG_DẪN")
                guide.createRow(0).createCell(0).apply { setCellValue("Cách sửa file nhập lớp"); cellStyle = headerStyle }
                listOf(
                    "1. Quay lại sheet dữ liệu lớp trong file này.",
                    "2. Sửa các dòng được liệt kê trong sheet LỖI_NHẬP.",
                    "3. Với trường nhiều cơ sở/phân hiệu, cột Cơ sở/Phân hiệu đã được chèn vào sheet dữ liệu lớp; chọn hoặc nhập đúng tên đã khai báo ở Bước 1 cho từng lớp.",
                    "4. Lưu file rồi nhập lại; danh mục hiện tại chỉ được thay đổi khi toàn bộ file hợp lệ."
                ).forEachIndexed { index, text -> guide.createRow(index + 1).createCell(0).apply { setCellValue(text); cellStyle = wrapStyle } }
                guide.setColumnWidth(0, 110 * 256)
                Files.newOutputStream(destination).use(workbook::write)
            }
        }
    }
}
