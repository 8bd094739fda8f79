/*
 * Writes a school timetable to a Word file with Apache POI, as one page per class, one page per
 * teacher, or whole-school grids with one column per class. Each public entry point checks its
 * preconditions, creates a fresh document, sets a landscape page, and hands off to a page builder.
 * Each page builder calls title and then a table builder for every page. Table builders fill cells
 * through setCell and get cell text from classCell or teacherCell, which search the project's
 * placements, assignments, subjects, teachers and classes. Merges are applied to cells that are
 * already filled. The document is written to the destination only after all content is built.
 */
package com.evvilor.tuantkb.word

import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.TimetableSessionScope
import com.evvilor.tuantkb.domain.timetableName
import java.math.BigInteger
import java.nio.file.Path
import kotlin.io.path.outputStream
import org.apache.poi.xwpf.usermodel.BreakType
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.TableRowAlign
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFTable
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation

/**
 * Holds no fields, so each call builds its own document and calls do not share state.
 */
class WordExporter {
    /**
     * Picks the layout from the scope. Only ALL uses A3 paper, and it always asks for both
     * sessions; CLASS and TEACHER use A4.
     */
    fun export(project: SchoolProject, destination: Path, scope: WordExportScope) {
        // Throws IllegalArgumentException before any document or file is created, so a failed
        // check writes nothing.
        require(project.placements.isNotEmpty()) { "Chưa có thời khóa biểu để xuất." }
        XWPFDocument().use { document ->
            setLandscapePage(document, a3Paper = scope == WordExportScope.ALL)
            when (scope) {
                WordExportScope.CLASS -> exportByClass(document, project)

                WordExportScope.TEACHER -> exportByTeacher(document, project)

                WordExportScope.ALL -> exportWholeSchoolClassGrid(document, project, TimetableSessionScope.BOTH)
            }
            // The output stream opens only after every page is built; outputStream with no options
            // creates the file or truncates an existing one.
            destination.outputStream().use { document.write(it) }
        }
    }

    /**
     * Builds the same whole-school class grid as ALL, always on A3, but lets the caller choose
     * which sessions to show.
     */
    fun exportWholeSchoolByTeacher(
        project: SchoolProject,
        destination: Path,
        sessionScope: TimetableSessionScope,
    ) {
        require(project.placements.isNotEmpty()) { "Chưa có thời khóa biểu để xuất." }
        require(project.classes.isNotEmpty()) { "Dự án chưa có lớp học để xuất." }
        // Only an afternoon-only export needs the afternoon enabled, because BOTH falls back to
        // the morning grid when there is no afternoon.
        if (sessionScope == TimetableSessionScope.AFTERNOON) {
            require(project.schedule.hasAfternoonSession) { "Dự án chưa bật buổi chiều." }
        }

        XWPFDocument().use { document ->
            setLandscapePage(document, a3Paper = true)
            exportWholeSchoolClassGrid(document, project, sessionScope)
            destination.outputStream().use { document.write(it) }
        }
    }

    private fun exportWholeSchoolClassGrid(
        document: XWPFDocument,
        project: SchoolProject,
        sessionScope: TimetableSessionScope,
    ) {
        // Sorts by grade, then by class code, which matches the page order of the per-class
        // export.
        val classes = project.classes.sortedWith(compareBy<SchoolClass> { it.grade }.thenBy { it.code })
        when (sessionScope) {
            TimetableSessionScope.MORNING -> exportSingleSessionClassPages(document, project, classes, Session.MORNING)
            TimetableSessionScope.AFTERNOON -> exportSingleSessionClassPages(document, project, classes, Session.AFTERNOON)
            TimetableSessionScope.BOTH -> {
                // Without an afternoon session, BOTH prints the single-session morning grid rather
                // than pairs of columns whose afternoon side would stay empty.
                if (project.schedule.hasAfternoonSession) {
                    exportCombinedSessionClassPages(document, project, classes)
                } else {
                    exportSingleSessionClassPages(document, project, classes, Session.MORNING)
                }
            }
        }
    }

    private fun exportSingleSessionClassPages(
        document: XWPFDocument,
        project: SchoolProject,
        classes: List<SchoolClass>,
        session: Session,
    ) {
        // Puts ten classes on each page; 23 classes give pages of 10, 10 and 3. A page break goes
        // before every page except the first, so the document never starts with a blank page.
        classes.chunked(10).forEachIndexed { pageIndex, chunk ->
            if (pageIndex > 0) pageBreak(document)
            title(
                document,
                project,
                "THỜI KHÓA BIỂU TOÀN TRƯỜNG",
                if (session == Session.MORNING) "BUỔI SÁNG" else "BUỔI CHIỀU",
            )
            createWholeSchoolSingleSessionTable(document, project, chunk, session)
        }
    }

    private fun exportCombinedSessionClassPages(
        document: XWPFDocument,
        project: SchoolProject,
        classes: List<SchoolClass>,
    ) {
        // Puts only five classes on each page because each class takes a morning and an afternoon
        // column, giving 2 + 10 columns, the same width as the single-session grid.
        classes.chunked(5).forEachIndexed { pageIndex, chunk ->
            if (pageIndex > 0) pageBreak(document)
            title(
                document,
                project,
                "THỜI KHÓA BIỂU TOÀN TRƯỜNG",
                "SÁNG VÀ CHIỀU",
            )
            createWholeSchoolCombinedSessionTable(document, project, chunk)
        }
    }

    private fun createWholeSchoolSingleSessionTable(
        document: XWPFDocument,
        project: SchoolProject,
        classes: List<SchoolClass>,
        session: Session,
    ) {
        val periodsPerSession = if (session == Session.MORNING) {
            project.schedule.morningPeriods
        } else {
            project.schedule.afternoonPeriods
        }
        // Uses one header row plus one row per day and period, and two label columns plus one
        // column per class. For example, 6 days of 5 periods and 10 classes give 31 rows and 12
        // columns.
        val table = document.createTable(
            1 + project.schedule.teachingDays.size * periodsPerSession,
            2 + classes.size,
        )
        configureTable(table)
        setCell(table.getRow(0).getCell(0), "THỨ", header = true, fontSize = 8)
        setCell(table.getRow(0).getCell(1), "TIẾT", header = true, fontSize = 8)
        classes.forEachIndexed { classIndex, schoolClass ->
            setCell(table.getRow(0).getCell(classIndex + 2), schoolClass.code, header = true, fontSize = 8)
        }

        // The counter runs across all days, so after each day it points at the first row of the
        // next day.
        var row = 1
        project.schedule.teachingDays.forEach { day ->
            val startRow = row
            repeat(periodsPerSession) { offset ->
                val period = offset + 1
                // Writes the day number only on the day's first period row and leaves the other
                // rows empty, because the merge below shows only the first cell's text.
                setCell(
                    table.getRow(row).getCell(0),
                    if (offset == 0) day.toString() else "",
                    accent = offset == 0,
                    fontSize = 20,
                )
                setCell(table.getRow(row).getCell(1), period.toString(), fontSize = 8)
                classes.forEachIndexed { classIndex, schoolClass ->
                    setCell(
                        table.getRow(row).getCell(classIndex + 2),
                        classCell(project, schoolClass.id, day, session, period),
                        fontSize = 7,
                    )
                }
                row++
            }
            // Uses row - 1 because row has already moved past the day's last period row.
            mergeCellsVertically(table, column = 0, fromRow = startRow, toRow = row - 1)
        }
    }

    private fun createWholeSchoolCombinedSessionTable(
        document: XWPFDocument,
        project: SchoolProject,
        classes: List<SchoolClass>,
    ) {
        // Sizes each day for the longer session. With 5 morning and 4 afternoon periods, each day
        // gets 5 rows, and the afternoon cell on row 5 stays blank.
        val periodsPerSession = maxOf(project.schedule.morningPeriods, project.schedule.afternoonPeriods)
        // Uses two header rows, the class codes and then the Sáng/Chiều labels, which is why data
        // starts at row 2.
        val table = document.createTable(
            2 + project.schedule.teachingDays.size * periodsPerSession,
            2 + classes.size * 2,
        )
        configureTable(table)
        setCell(table.getRow(0).getCell(0), "THỨ", header = true, fontSize = 8)
        setCell(table.getRow(0).getCell(1), "TIẾT", header = true, fontSize = 8)
        // Empties the second header row's label cells and merges them with the row above, so THỨ
        // and TIẾT span both header rows.
        setCell(table.getRow(1).getCell(0), "", header = true, fontSize = 8)
        setCell(table.getRow(1).getCell(1), "", header = true, fontSize = 8)
        mergeCellsVertically(table, column = 0, fromRow = 0, toRow = 1)
        mergeCellsVertically(table, column = 1, fromRow = 0, toRow = 1)

        classes.forEachIndexed { classIndex, schoolClass ->
            val startColumn = 2 + classIndex * 2
            setCell(table.getRow(0).getCell(startColumn), schoolClass.code, header = true, fontSize = 8)
            setCell(table.getRow(0).getCell(startColumn + 1), "", header = true, fontSize = 8)
            // Joins the class code cell with the empty cell beside it, so the code sits above both
            // of its session columns.
            mergeCellsHorizontally(table, row = 0, fromColumn = startColumn, toColumn = startColumn + 1)
            setCell(table.getRow(1).getCell(startColumn), "Sáng", header = true, fontSize = 7)
            setCell(table.getRow(1).getCell(startColumn + 1), "Chiều", header = true, fontSize = 7)
        }

        var row = 2
        project.schedule.teachingDays.forEach { day ->
            val startRow = row
            repeat(periodsPerSession) { offset ->
                val period = offset + 1
                setCell(
                    table.getRow(row).getCell(0),
                    if (offset == 0) day.toString() else "",
                    accent = offset == 0,
                    fontSize = 20,
                )
                setCell(table.getRow(row).getCell(1), period.toString(), fontSize = 8)
                classes.forEachIndexed { classIndex, schoolClass ->
                    val startColumn = 2 + classIndex * 2
                    // Leaves a cell blank when the period is past the number of periods in that
                    // session, so no lookup happens for a slot that does not exist.
                    val morning = if (period <= project.schedule.morningPeriods) {
                        classCell(project, schoolClass.id, day, Session.MORNING, period)
                    } else {
                        ""
                    }
                    val afternoon = if (period <= project.schedule.afternoonPeriods) {
                        classCell(project, schoolClass.id, day, Session.AFTERNOON, period)
                    } else {
                        ""
                    }
                    setCell(table.getRow(row).getCell(startColumn), morning, fontSize = 7)
                    setCell(table.getRow(row).getCell(startColumn + 1), afternoon, fontSize = 7)
                }
                row++
            }
            mergeCellsVertically(table, column = 0, fromRow = startRow, toRow = row - 1)
        }
    }

    /**
     * Makes one A4 page per class, in grade-then-code order, each with its own title and weekly
     * table.
     */
    private fun exportByClass(document: XWPFDocument, project: SchoolProject) {
        project.classes.sortedWith(compareBy<SchoolClass> { it.grade }.thenBy { it.code })
            .forEachIndexed { index, schoolClass ->
                if (index > 0) pageBreak(document)
                title(document, project, "THỜI KHÓA BIỂU LỚP ${schoolClass.code}")
                createWeeklyTable(document, project) { day, session, period ->
                    classCell(project, schoolClass.id, day, session, period)
                }
            }
    }

    private fun exportByTeacher(document: XWPFDocument, project: SchoolProject) {
        // Sorts teachers by timetableName, which is also the name in the heading; the full name
        // goes on the supporting line.
        project.teachers.sortedBy { it.timetableName }.forEachIndexed { index, teacher ->
            if (index > 0) pageBreak(document)
            title(document, project, "THỜI KHÓA BIỂU GIÁO VIÊN: ${teacher.timetableName}", teacher.fullName)
            createWeeklyTable(document, project) { day, session, period ->
                teacherCell(project, teacher.id, day, session, period)
            }
        }
    }

    /**
     * Lays out days as columns and periods as rows, with morning rows first and then afternoon
     * rows. The cellText lambda receives day, session and period, so classes and teachers share
     * this layout.
     */
    private fun createWeeklyTable(
        document: XWPFDocument,
        project: SchoolProject,
        cellText: (Int, Session, Int) -> String,
    ) {
        val days = project.schedule.teachingDays
        // The row count must equal the number of rows filled below, so afternoon periods count
        // only when the afternoon session is on. For example, 5 morning and 4 afternoon periods
        // give 1 + 9 rows.
        val periodRows = project.schedule.morningPeriods +
            if (project.schedule.hasAfternoonSession) project.schedule.afternoonPeriods else 0
        val table = document.createTable(1 + periodRows, 1 + days.size)
        configureTable(table)
        setCell(table.getRow(0).getCell(0), "Buổi / Tiết", header = true, fontSize = 9)
        days.forEachIndexed { dayIndex, day ->
            setCell(table.getRow(0).getCell(dayIndex + 1), "Thứ $day", header = true, fontSize = 9)
        }

        var row = 1
        repeat(project.schedule.morningPeriods) { index ->
            setCell(table.getRow(row).getCell(0), "Sáng ${index + 1}", accent = true, fontSize = 8)
            days.forEachIndexed { dayIndex, day ->
                setCell(
                    table.getRow(row).getCell(dayIndex + 1),
                    cellText(day, Session.MORNING, index + 1),
                    fontSize = 8,
                )
            }
            row++
        }

        if (project.schedule.hasAfternoonSession) {
            repeat(project.schedule.afternoonPeriods) { index ->
                setCell(table.getRow(row).getCell(0), "Chiều ${index + 1}", accent = true, fontSize = 8)
                days.forEachIndexed { dayIndex, day ->
                    setCell(
                        table.getRow(row).getCell(dayIndex + 1),
                        cellText(day, Session.AFTERNOON, index + 1),
                        fontSize = 8,
                    )
                }
                row++
            }
        }
    }

    /**
     * Returns an empty string when no placement fills the slot. If several placements match, only
     * the first one in the list is shown.
     */
    private fun classCell(
        project: SchoolProject,
        classId: String,
        day: Int,
        session: Session,
        period: Int,
    ): String {
        // Finds the placement by scanning placements and, for each one, scanning assignments to
        // check the class, so the cost per cell grows with both list sizes.
        val placement = project.placements.firstOrNull {
            it.dayOfWeek == day && it.session == session && it.period == period &&
                project.assignments.firstOrNull { assignment -> assignment.id == it.assignmentId }?.classId == classId
        } ?: return ""
        val assignment = project.assignments.firstOrNull { it.id == placement.assignmentId } ?: return ""
        val subject = project.subjects.firstOrNull { it.id == assignment.subjectId }?.code.orEmpty()
        // Drops teacher ids that match no teacher instead of failing.
        val teachers = assignment.teacherIds.mapNotNull { teacherId ->
            project.teachers.firstOrNull { it.id == teacherId }?.timetableName
        }
        // Joins the subject code and the teacher names with " - " and skips blank parts. A subject
        // with code X and teachers A and B gives "X - A, B"; with no teachers it gives just "X".
        return listOf(subject, teachers.joinToString(", ")).filter { it.isNotBlank() }.joinToString(" - ")
    }

    /**
     * Collects every placement of this teacher in the slot, then groups them by subject. Each
     * group becomes one line of subject and class codes, and setCell turns the "\n" separators
     * into line breaks.
     */
    private fun teacherCell(
        project: SchoolProject,
        teacherId: String,
        day: Int,
        session: Session,
        period: Int,
    ): String {
        val placements = project.placements.filter {
            it.dayOfWeek == day && it.session == session && it.period == period &&
                teacherId in (project.assignments.firstOrNull { assignment -> assignment.id == it.assignmentId }?.teacherIds.orEmpty())
        }
        // Returns an empty string early, so groupBy and the lookups run only for slots the teacher
        // actually fills.
        if (placements.isEmpty()) return ""
        return placements.groupBy { placement ->
            project.assignments.firstOrNull { it.id == placement.assignmentId }?.subjectId
        }.values.joinToString("\n") { group ->
            val assignments = group.mapNotNull { placement -> project.assignments.firstOrNull { it.id == placement.assignmentId } }
            val subject = assignments.firstOrNull()?.let { first ->
                project.subjects.firstOrNull { it.id == first.subjectId }?.code
            }.orEmpty()
            val classes = assignments.mapNotNull { assignment ->
                project.classes.firstOrNull { it.id == assignment.classId }?.code
            }.distinct().joinToString(", ")
            listOf(subject, classes).filter { it.isNotBlank() }.joinToString(" – ")
        }
    }

    /**
     * Adds its paragraphs to the document body before the table, so it must be called before the
     * table builder for the same page.
     */
    private fun title(
        document: XWPFDocument,
        project: SchoolProject,
        heading: String,
        supporting: String? = null,
    ) {
        addCenteredParagraph(document, project.school.name.uppercase(), fontSize = 10, bold = true)
        addCenteredParagraph(document, heading, fontSize = 18, bold = true)
        if (!supporting.isNullOrBlank()) {
            addCenteredParagraph(document, supporting, fontSize = 12, bold = true)
        }
        // Leaves out the effective date when it is blank and joins the remaining parts with "  |
        // ".
        val metadata = buildList {
            add("Năm học ${project.school.schoolYear} - Học kỳ ${project.school.semester}")
            if (project.school.effectiveDate.isNotBlank()) add("Áp dụng từ ${project.school.effectiveDate}")
        }.joinToString("  |  ")
        addCenteredParagraph(document, metadata, fontSize = 9, bold = false)
    }

    /**
     * Each call adds a new centered paragraph with one run in Times New Roman, using the given
     * size and weight; the colour defaults to black.
     */
    private fun addCenteredParagraph(document: XWPFDocument, text: String, fontSize: Int, bold: Boolean, color: String = "000000") {
        val paragraph = document.createParagraph().apply {
            alignment = ParagraphAlignment.CENTER
            spacingAfter = 40
        }
        paragraph.createRun().apply {
            setText(text)
            isBold = bold
            fontFamily = "Times New Roman"
            this.fontSize = fontSize
            this.color = color
        }
    }

    /**
     * Sets border sizes in eighths of a point, following the OOXML border size, so outer borders
     * are 1 pt and inner grid lines are 0.5 pt.
     */
    private fun configureTable(table: XWPFTable) {
        table.setWidth("100%")
        table.tableAlignment = TableRowAlign.CENTER
        table.setTopBorder(XWPFTable.XWPFBorderType.SINGLE, 8, 0, "000000")
        table.setBottomBorder(XWPFTable.XWPFBorderType.SINGLE, 8, 0, "000000")
        table.setLeftBorder(XWPFTable.XWPFBorderType.SINGLE, 8, 0, "000000")
        table.setRightBorder(XWPFTable.XWPFBorderType.SINGLE, 8, 0, "000000")
        table.setInsideHBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, "000000")
        table.setInsideVBorder(XWPFTable.XWPFBorderType.SINGLE, 4, 0, "000000")
    }

    /**
     * Clears the cell down to one paragraph with no runs before writing, so calling it again on
     * the same cell replaces the text instead of adding to it. Text is bold when header or accent
     * is set.
     */
    private fun setCell(
        cell: XWPFTableCell,
        text: String,
        header: Boolean = false,
        accent: Boolean = false,
        fontSize: Int,
    ) {
        cell.verticalAlignment = XWPFTableCell.XWPFVertAlign.CENTER
        cell.color = "FFFFFF"
        // Removes any paragraphs after the first so that first() below always refers to the only
        // paragraph left.
        while (cell.paragraphs.size > 1) cell.removeParagraph(cell.paragraphs.lastIndex)
        val paragraph = cell.paragraphs.first().apply {
            alignment = ParagraphAlignment.CENTER
            spacingAfter = 0
            spacingBefore = 0
        }
        while (paragraph.runs.isNotEmpty()) paragraph.removeRun(0)

        val lines = text.split('\n')
        // Gives blank text a single empty run with no formatting instead of styled runs.
        if (lines.all { it.isBlank() }) {
            paragraph.createRun().setText("")
        } else {
            // Writes each "\n"-separated line as its own run, so multi-line text such as
            // teacherCell output stays in one paragraph.
            lines.forEachIndexed { index, line ->
                paragraph.createRun().apply {
                    setText(line)
                    isBold = header || accent
                    fontFamily = "Times New Roman"
                    this.fontSize = fontSize
                    color = "000000"
                    // Adds a break after every line except the last, so the cell does not end with
                    // an empty line.
                    if (index < lines.lastIndex) addBreak()
                }
            }
        }
    }

    /**
     * Marks the first cell RESTART and the rest CONTINUE. Word shows only the first cell's text,
     * so callers leave the continuing cells empty and merge each range only once.
     */
    private fun mergeCellsVertically(table: XWPFTable, column: Int, fromRow: Int, toRow: Int) {
        for (row in fromRow..toRow) {
            val cell = table.getRow(row).getCell(column)
            val properties: CTTcPr = cell.ctTc.tcPr ?: cell.ctTc.addNewTcPr()
            properties.addNewVMerge().setVal(
                if (row == fromRow) STMerge.RESTART else STMerge.CONTINUE,
            )
        }
    }

    /**
     * Does the same as the vertical merge, but across one row, using the horizontal merge element.
     */
    private fun mergeCellsHorizontally(table: XWPFTable, row: Int, fromColumn: Int, toColumn: Int) {
        for (column in fromColumn..toColumn) {
            val cell = table.getRow(row).getCell(column)
            val properties: CTTcPr = cell.ctTc.tcPr ?: cell.ctTc.addNewTcPr()
            properties.addNewHMerge().setVal(
                if (column == fromColumn) STMerge.RESTART else STMerge.CONTINUE,
            )
        }
    }

    /**
     * Adds a paragraph holding a page break. Callers use it only between pages.
     */
    private fun pageBreak(document: XWPFDocument) {
        document.createParagraph().createRun().addBreak(BreakType.PAGE)
    }

    private fun setLandscapePage(document: XWPFDocument, a3Paper: Boolean) {
        // Uses the document body's section properties, so the size and margins set here apply to
        // every page.
        val properties = document.document.body.sectPr ?: document.document.body.addNewSectPr()
        val pageSize = properties.pgSz ?: properties.addNewPgSz()
        // Page sides in twips: A3 or A4, turned to landscape.
        val longSide = if (a3Paper) 23_811 else 16_838
        val shortSide = if (a3Paper) 16_838 else 11_906
        // Sets the orientation and also swaps the sides, with the long side as the width, because
        // Word lays out the page by these width and height values.
        pageSize.orient = STPageOrientation.LANDSCAPE
        pageSize.w = BigInteger.valueOf(longSide.toLong())
        pageSize.h = BigInteger.valueOf(shortSide.toLong())
        val margins = properties.pgMar ?: properties.addNewPgMar()
        // Sets every margin to 560 twips, about 0.39 inch. An A4 landscape page then leaves 16,838
        // − 1,120 = 15,718 twips of text width.
        margins.left = BigInteger.valueOf(560L)
        margins.right = BigInteger.valueOf(560L)
        margins.top = BigInteger.valueOf(560L)
        margins.bottom = BigInteger.valueOf(560L)
    }
}
