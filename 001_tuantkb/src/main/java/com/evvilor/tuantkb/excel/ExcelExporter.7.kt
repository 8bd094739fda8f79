package com.evvilor.tuantkb.excel

import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.TimetableSessionScope
import com.evvilor.tuantkb.domain.VietnameseDate
import com.evvilor.tuantkb.domain.campusName
import java.nio.file.Files
import java.nio.file.Path
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class ExcelExporter {
    fun exportWholeSchoolByTeacher(
        project: SchoolProject,
        destination: Path,
        sessionScope: TimetableSessionScope
    ) {
        // These checks throw IllegalArgumentException before anything is written, so the
        // destination file is never created or truncated on bad input.
        require(project.placements.isNotEmpty()) { "Chưa có thời khóa biểu để xuất." }
        require(project.classes.isNotEmpty()) { "Dự án chưa có lớp học để xuất." }
        // Only an explicit AFTERNOON scope needs the afternoon session enabled; BOTH checks it
        // again below.
        require(sessionScope != TimetableSessionScope.AFTERNOON || project.schedule.hasAfternoonSession) {
            "Dự án chưa bật buổi chiều."
        }

        XSSFWorkbook().use { workbook ->
            val styles = Styles(workbook)
            val index = ExportIndex(project)
            // Classes are ordered by campus, then code, the same order exportByClass uses for its
            // sheets.
            val classEntities = project.classes
                .sortedWith(compareBy({ it.campusId }, { it.code }))
                .map { schoolClass -> ScheduleEntity(schoolClass.id, schoolClass.code) }
            // Binds the index, exporter and project once, so the sheet builders only pass the
            // class id and the slot.
            val cellText: (String, Int, Session, Int) -> String = { classId, day, session, period ->
                cellTextFor(index, this, project, classId, day, session, period)
            }

            when (sessionScope) {
                TimetableSessionScope.MORNING ->
                    createSingleSessionScheduleSheet(
                        workbook = workbook,
                        project = project,
                        session = Session.MORNING,
                        name = "TKB_TOAN_TRUONG_S",
                        entities = classEntities,
                        styles = styles,
                        cellText = cellText
                    )
                TimetableSessionScope.AFTERNOON ->
                    createSingleSessionScheduleSheet(
                        workbook = workbook,
                        project = project,
                        session = Session.AFTERNOON,
                        name = "TKB_TOAN_TRUONG_C",
                        entities = classEntities,
                        styles = styles,
                        cellText = cellText
                    )
                // With no afternoon session, BOTH falls back to the morning-only sheet under the
                // "_S" name instead of failing.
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
                            name = "TKB_TOAN_TRUONG_S",
                            entities = classEntities,
                            styles = styles,
                            cellText = cellText
                        )
                    }
            }

            // Written only after every sheet is built; the stream closes before the workbook does.
            Files.newOutputStream(destination).use(workbook::write)
        }
    }

    fun exportByClass(project: SchoolProject, destination: Path) {
        require(project.placements.isNotEmpty()) { "Chưa có thời khóa biểu để xuất." }
        require(project.classes.isNotEmpty()) { "Dự án chưa có lớp học để xuất." }

        XSSFWorkbook().use { workbook ->
            val styles = Styles(workbook)
            val index = ExportIndex(project)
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
                    // add returns false when the name is already taken, so the loop retries with
                    // "_2", "_3" and so on until one is new.
                    while (!usedNames.add(uniqueName)) {
                        val suffixText = "_$suffix"
                        // The base is cut so the name plus its suffix stays within 31 characters;
                        // for a 31-char name, 29 chars are kept and "_2" is appended.
                        uniqueName = safeName.take(31 - suffixText.length) + suffixText
                        suffix++
                    }
                    createClassScheduleSheet(workbook, project, schoolClass, uniqueName, styles, index)
                }
            Files.newOutputStream(destination).use(workbook::write)
        }
    }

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
        // Column 0 holds the period labels, so 6 teaching days give 7 columns.
        val columnCount = visibleDays.size + 1

        createPremiumMetadataRows(
            sheet = sheet,
            project = project,
            sessionName = "LỚP ${schoolClass.code}",
            columnCount = columnCount,
            styles = styles,
            contextLine = "Phân hiệu: ${project.campusName(schoolClass.campusId)}"
        )

        val headerRow = sheet.createRow(4).apply { heightInPoints = 25f }
        headerRow.createCell(0).apply {
            setCellValue("TIẾT")
            cellStyle = styles.scheduleHeader
        }
        // Day headers are shifted one column right to leave column 0 for "TIẾT".
        visibleDays.forEachIndexed { offset, day ->
            headerRow.createCell(offset + 1).apply {
                setCellValue("Thứ $day")
                cellStyle = styles.scheduleHeader
            }
        }

        val assignmentsById = index.assignmentsById
        // Only placements whose assignment belongs to this class are kept; unknown assignment ids
        // give null and drop out. If two placements share a day, session and period, associateBy
        // keeps the last one.
        val assignmentsBySlot = project.placements
            .asSequence()
            .filter { assignmentsById[it.assignmentId]?.classId == schoolClass.id }
            .associateBy { placement -> placement.dayOfWeek to (placement.session to placement.period) }

        // Data rows start below the header; the afternoon block continues where the morning one ended.
        var rowIndex = 5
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
            // The afternoon block starts at the row index the morning block returned, so the two
            // never overlap.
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

        configurePremiumScheduleSheet(sheet, columnCount, 5)
    }

    private fun createSummarySheet(
        workbook: XSSFWorkbook,
        project: SchoolProject,
        styles: Styles
    ) {
        val sheet = workbook.createSheet("THONG_TIN")
        sheet.isDisplayGridlines = false

        // A blank formatted date is shown as "Chưa khai báo" instead of an empty cell.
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

        // One label/value pair per row, starting at row 0.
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

        // POI widths are in 1/256 of a character: 5632 is 22 characters, 10752 is 42.
        sheet.setColumnWidth(0, 5632)
        sheet.setColumnWidth(1, 10752)
    }

}
