package com.evvilor.tuantkb.excel

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.VietnameseDate
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.ss.util.RegionUtil
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class ExcelExporter {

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
            // The second cell exists only to carry the header style, so borders cover the whole
            // merged label.
            header.createCell(start + 1).apply { cellStyle = styles.scheduleHeader }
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

        // Each day gets as many rows as its longer session. With 5 morning and 4 afternoon
        // periods, every day has 5 rows and the afternoon cell of period 5 stays empty.
        val maxPeriods = maxOf(project.schedule.morningPeriods, project.schedule.afternoonPeriods)
        var rowIndex = 6
        project.schedule.teachingDays.forEach { day ->
            val dayStart = rowIndex
            for (period in 1..maxPeriods) {
                val isDayEnd = period == maxPeriods
                val row = sheet.createRow(rowIndex++)
                row.heightInPoints = 23f
                // Blank styled cells are created first, so the merged day column keeps its borders
                // down every row.
                row.createCell(0).apply { cellStyle = if (isDayEnd) styles.dayBlankEnd else styles.dayBlank }
                row.createCell(1).apply {
                    setCellValue(period.toDouble())
                    cellStyle = if (isDayEnd) styles.periodEnd else styles.period
                }
                entities.forEachIndexed { index, entity ->
                    val start = 2 + index * 2
                    val morningText = if (period <= project.schedule.morningPeriods) cellText(entity.id, day, Session.MORNING, period) else ""
                    val afternoonText = if (period <= project.schedule.afternoonPeriods) cellText(entity.id, day, Session.AFTERNOON, period) else ""
                    row.createCell(start).apply {
                        // Blank text leaves the cell without a value but still styled, so the grid
                        // borders stay unbroken.
                        if (morningText.isNotBlank()) setCellValue(morningText)
                        cellStyle = if (isDayEnd) styles.scheduleBodyEnd else styles.scheduleBody
                    }
                    row.createCell(start + 1).apply {
                        if (afternoonText.isNotBlank()) setCellValue(afternoonText)
                        cellStyle = if (isDayEnd) styles.scheduleBodyEnd else styles.scheduleBody
                    }
                }
            }
            // The last row written for this day; column 0 from dayStart to here becomes one merged
            // cell that holds the day number.
            val dayEnd = rowIndex - 1
            sheet.addMergedRegion(CellRangeAddress(dayStart, dayEnd, 0, 0))
            sheet.getRow(dayStart).getCell(0).apply {
                setCellValue(day.toDouble())
                cellStyle = styles.dayNumber
            }
            // Runs after the day cell gets its style, because RegionUtil edits the border styles
            // of cells already in the region; a style assigned later would drop the medium border.
            applyMergedDayBorder(sheet, dayStart, dayEnd)
        }
        configurePremiumScheduleSheet(sheet, columns, headerRows = 6, combined = true)
    }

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
        // Clamps the title start to at most column 2 but never past the last column: 1 column
        // gives 0, 2 columns give 1, 3 or more give 2.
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
            // With no extra label this row is a thin 7pt spacer above the table header.
            heightInPoints = if (extraLabel.isNullOrBlank()) 7f else 19f
        }
        // The school block on the left is merged only when the title starts at column 2.
        if (rightStart >= 2) {
            sheet.addMergedRegion(CellRangeAddress(0, 0, leftStart, leftEnd))
            sheet.addMergedRegion(CellRangeAddress(1, 1, leftStart, leftEnd))
            sheet.addMergedRegion(CellRangeAddress(2, 2, leftStart, leftEnd))
        }
        if (rightEnd >= rightStart) {
            sheet.getRow(0).createCell(rightStart).apply { setCellValue("THỜI KHÓA BIỂU SỐ ${project.school.timetableNumber}"); cellStyle = styles.scheduleTitle }
            // Apache POI rejects a merged region of a single cell, so each merge runs only when
            // the title block spans more than one column.
            if (rightEnd > rightStart) sheet.addMergedRegion(CellRangeAddress(0, 0, rightStart, rightEnd))
            sheet.getRow(1).createCell(rightStart).apply { setCellValue(sessionName); cellStyle = styles.scheduleSessionTitle }
            if (rightEnd > rightStart) sheet.addMergedRegion(CellRangeAddress(1, 1, rightStart, rightEnd))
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

    private fun applyMergedDayBorder(sheet: Sheet, firstRow: Int, lastRow: Int) {
        val region = CellRangeAddress(firstRow, lastRow, 0, 0)
        RegionUtil.setBorderTop(BorderStyle.MEDIUM, region, sheet)
        RegionUtil.setBorderBottom(BorderStyle.MEDIUM, region, sheet)
        RegionUtil.setBorderLeft(BorderStyle.MEDIUM, region, sheet)
        RegionUtil.setBorderRight(BorderStyle.THIN, region, sheet)
    }

    private fun configurePremiumScheduleSheet(sheet: Sheet, columns: Int, headerRows: Int, combined: Boolean = false) {
        // Keeps the day and period columns and all header rows visible while scrolling.
        sheet.createFreezePane(2, headerRows)
        if (combined) {
            // Widths are in 1/256 of a character, so 256 * 6 is six characters.
            sheet.setColumnWidth(0, 256 * 6)
            sheet.setColumnWidth(1, 256 * 6)
            for (col in 2 until columns) sheet.setColumnWidth(col, 256 * 12)
        } else {
            sheet.setColumnWidth(0, 256 * 8)
            for (col in 1 until columns) sheet.setColumnWidth(col, 256 * 20)
        }
        // Prints the header rows on every page; -1 columns means no columns repeat.
        sheet.setRepeatingRows(CellRangeAddress(0, headerRows - 1, -1, -1))
        sheet.printSetup.landscape = true
        sheet.setFitToPage(true)
        sheet.printSetup.fitWidth = 1
        // A fit height of 0 fits the width to one page and lets the height run over as many pages
        // as needed.
        sheet.printSetup.fitHeight = 0
        sheet.setMargin(Sheet.LeftMargin, 0.25)
        sheet.setMargin(Sheet.RightMargin, 0.25)
        sheet.setMargin(Sheet.TopMargin, 0.25)
        sheet.setMargin(Sheet.BottomMargin, 0.25)
        sheet.setHorizontallyCenter(true)
        // Zoom is set only for XSSF sheets.
        if (sheet is XSSFSheet) sheet.setZoom(if (combined) 70 else 85)
    }

    /**
     * Builds "subject - class" for each placement and skips blank parts and unknown assignments.
     * Duplicates are dropped and entries are joined with " / ", for example "TOAN - 6A / VAN -
     * 7B". An empty list gives "".
     */
    private fun roomCell(project: SchoolProject, placements: List<LessonPlacement>, index: ExportIndex): String =
        placements.mapNotNull { placement ->
            val assignment = index.assignmentsById[placement.assignmentId] ?: return@mapNotNull null
            val subjectCode = index.subjectsById[assignment.subjectId]?.code.orEmpty()
            val classCode = index.classesById[assignment.classId]?.code.orEmpty()
            listOf(subjectCode, classCode).filter { it.isNotBlank() }.joinToString(" - ")
        }.distinct().joinToString(" / ")

}
