package com.evvilor.tuantkb.excel

import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.timetableName
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class ExcelExporter {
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
            // An unknown class, subject or room id leaves its cell empty. Unknown teacher ids are
            // dropped from the joined names.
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
        // Keeps the header row visible while scrolling.
        sheet.createFreezePane(0, 1)
        sheet.isDisplayGridlines = false
        sheet.printSetup.landscape = true
        sheet.fitToPage = true
        // A fitHeight of 0 fits the sheet to one page wide and any number of pages tall.
        sheet.printSetup.fitWidth = 1
        sheet.printSetup.fitHeight = 0
    }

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
        // Any session other than MORNING gets the afternoon title.
        val sessionTitle = if (session == Session.MORNING) "BUỔI SÁNG" else "BUỔI CHIỀU"
        // Two leading columns, day and period, come before one column per entity.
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

        val periods = if (session == Session.MORNING) project.schedule.morningPeriods else project.schedule.afternoonPeriods
        var rowIndex = 5
        // With 5 periods, the first day fills rows 5 to 9 and the next day starts at row 10.
        project.schedule.teachingDays.forEach { day ->
            val dayStartRow = rowIndex
            repeat(periods) { periodOffset ->
                val period = periodOffset + 1
                val isLastPeriodOfDay = period == periods
                val row = sheet.createRow(rowIndex++)
                row.heightInPoints = 24f
                // Column 0 cells are created styled but empty so the merged block keeps its
                // borders. The End styles on the last period mark the day boundary.
                row.createCell(0).cellStyle = if (isLastPeriodOfDay) styles.dayBlankEnd else styles.dayBlank
                row.createCell(1).apply {
                    setCellValue(period.toDouble())
                    cellStyle = if (isLastPeriodOfDay) styles.periodEnd else styles.period
                }
                entities.forEachIndexed { entityIndex, entity ->
                    val value = cellText(entity.id, day, session, period)
                    row.createCell(entityIndex + 2).apply {
                        // Blank slots get no value but still receive the body style, which keeps
                        // the grid intact.
                        if (value.isNotBlank()) setCellValue(value)
                        cellStyle = if (isLastPeriodOfDay) styles.scheduleBodyEnd else styles.scheduleBody
                    }
                }
            }
            val firstRow = dayStartRow
            val lastRow = rowIndex - 1
            // Merge column 0 over every row created for this day, so the day number written into
            // the top cell spans all of its periods.
            sheet.addMergedRegion(CellRangeAddress(firstRow, lastRow, 0, 0))
            sheet.getRow(firstRow).getCell(0).apply {
                setCellValue(day.toDouble())
                cellStyle = styles.dayNumber
            }
            applyMergedDayBorder(sheet, firstRow, lastRow)
        }

        configurePremiumScheduleSheet(sheet, entities.size + 2, 5)
    }
}
