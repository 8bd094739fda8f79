package com.evvilor.tuantkb.excel

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.timetableName
import kotlin.jvm.internal.Ref
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.xssf.usermodel.XSSFSheet

class ExcelExporter {
    // Pairs a sheet with its class header row, or null when the sheet has none.
    private val sheetWithClassHeader = fun (sheet: Sheet): Pair<Sheet, Row>? {
        val header = findClassHeaderRow(sheet) ?: return null
        return sheet to header
    }

    private fun classCell(project: SchoolProject, placement: LessonPlacement, index: ExportIndex): String {
        val assignment = index.assignmentsById[placement.assignmentId] ?: return ""
        // Blank parts are dropped, so a subject with no teachers gives "C" rather than "C - ".
        // Subject "C" with teachers "T1" and "T2" gives "C - T1,T2".
        val parts = listOf(
            index.subjectsById[assignment.subjectId]?.code.orEmpty(),
            assignment.teacherIds.mapNotNull { index.teachersById[it]?.timetableName }.joinToString(",")
        ).filter { it.isNotBlank() }
        return parts.joinToString(" - ")
    }

    private fun teacherCell(project: SchoolProject, placements: List<LessonPlacement>, index: ExportIndex): String {
        val assignments = placements.mapNotNull { index.assignmentsById[it.assignmentId] }
        val subjectCodes = assignments.mapNotNull { index.subjectsById[it.subjectId]?.code }.distinct()
        val classCodes = assignments.mapNotNull { index.classesById[it.classId]?.code }.distinct()
        // With subjects "A" and "B" in classes "X" and "Y", this gives "A/B - X, Y".
        val lines = listOf(subjectCodes.joinToString("/"), classCodes.joinToString(", "))
        return lines.filter { it.isNotBlank() }.joinToString(" - ")
    }

    companion object {
        // Writes one session block: a header row with the title, then one row per period with a cell per day.
        private fun writeCompactSession(
            sheet: XSSFSheet,
            rowIndex: Ref.IntRef,
            columnCount: Int,
            styles: Styles,
            days: List<Int>,
            placementsBySlot: Map<Pair<Int, Pair<Session, Int>>, LessonPlacement>,
            exporter: ExcelExporter,
            project: SchoolProject,
            index: ExportIndex,
            session: Session,
            title: String,
            periodCount: Int
        ) {
            // rowIndex is the caller's shared row cursor. Each post-increment claims the next row,
            // so after this call it points just below the session block.
            sheet.createRow(rowIndex.element++).apply {
                heightInPoints = 20f
                createCell(0).apply {
                    setCellValue(title)
                    cellStyle = styles.sessionHeader
                }
                // Cells after the title get the header style too, so the band covers every column.
                for (i in 1 until columnCount) createCell(i).cellStyle = styles.sessionHeader
            }
            // Periods are 1-based. A periodCount of 0 writes only the header row.
            for (period in 1..periodCount) {
                sheet.createRow(rowIndex.element++).apply {
                    heightInPoints = 24f
                    createCell(0).apply {
                        setCellValue(period.toDouble())
                        cellStyle = styles.period
                    }
                    days.forEachIndexed { dayIndex, day ->
                        createCell(dayIndex + 1).apply {
                            // A slot with no placement leaves the cell empty but still styled by
                            // the next step.
                            placementsBySlot[day to (session to period)]?.let { placement ->
                                setCellValue(exporter.classCell(project, placement, index))
                            }
                            cellStyle = styles.scheduleBody
                        }
                    }
                }
            }
        }
    }
}
