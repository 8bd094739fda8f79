/*
 * Drives AppController end to end against a real ProjectStore kept in a fresh temporary directory.
 * Each test seeds the store's autosave with a TestProjects school, then edits, imports, solves or
 * exports through the controller and checks the resulting project. Building a second controller
 * over the same directory checks what was persisted. The school has 3 classes with 15 weekly
 * periods each, 45 lessons in all, over 5 days of 5 morning periods. Solver calls suspend, so
 * those tests run inside runBlocking.
 */
package com.evvilor.tuantkb

import com.evvilor.tuantkb.TestProjects.at
import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.ExcelTimetableExportOption
import com.evvilor.tuantkb.domain.ScheduleConfig
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.TeacherUnavailableSlot
import com.evvilor.tuantkb.solver.OptimizationMode
import com.evvilor.tuantkb.solver.TimetableSlot
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class AppControllerTest {
    /**
     * JUnit injects a new directory for each test, so autosaves never leak from one test into
     * another.
     */
    @TempDir
    lateinit var dir: Path

    /**
     * The start project is written as the autosave before the controller is built, so the
     * controller opens on it. With null, the controller opens on whatever the store already holds.
     */
    private fun controller(start: SchoolProject? = null): AppController {
        val store = ProjectStore(dir.resolve("app"))
        start?.let(store::saveAutosave)
        return AppController(store = store)
    }

    private fun xlsx(name: String, vararg rows: List<Any>): Path = TestProjects.xlsx(dir, name, *rows)

    @Test
    fun `data edits autosave and a new controller sees them`() {
        val c = controller()
        assertTrue(c.addClass("7B", 7))
        assertTrue(c.addClass("6A", 6))
        assertTrue(c.addTeacher("GV1", "Trần Thị Lan", "Lan"))
        // Expected to be refused because its short name differs from "Lan" only in letter case.
        assertFalse(c.addTeacher("GV2", "Lê Lan", "lan"))
        assertTrue(c.addSubject("TOAN", "Toán"))
        assertTrue(c.addRoom("LAB", "Phòng thí nghiệm"))
        assertTrue(c.updateRoom(c.project.rooms.single(), "LAB1", "Phòng lab"))
        // Sorting puts 6A before 7B, and moving the first class by one puts 7B back in front,
        // which the reload below checks.
        c.sortClasses()
        c.moveClass(c.project.classes.first().id, 1)
        c.addSubject("VAN", "Văn")
        // VAN is added and then removed, so only TOAN should survive the reload.
        c.removeSubject(c.project.subjects.first { it.code == "VAN" })
        c.updateSchool(c.project.school.copy(name = "THCS Mới"))
        assertTrue(c.updateSchedule(ScheduleConfig(teachingDays = listOf(2, 3, 4), morningPeriods = 4, hasAfternoonSession = false)))

        // No explicit save happens, so every edit above must have been autosaved for this new
        // controller to see it.
        val again = controller()
        assertEquals(listOf("7B", "6A"), again.project.classes.map { it.code })
        assertEquals(listOf("Lan"), again.project.teachers.map { it.shortName })
        assertEquals(listOf("TOAN"), again.project.subjects.map { it.code })
        assertEquals("LAB1", again.project.rooms.single().code)
        assertEquals("THCS Mới", again.project.school.name)
        assertEquals(listOf(2, 3, 4), again.project.schedule.teachingDays)
    }

    @Test
    fun `a class import fills the project and a failing one leaves it unchanged`() {
        val c = controller(TestProjects.school())
        // The imported classes are appended after the seeded 6A, 6B and 7A.
        c.importClasses(xlsx("lop.xlsx", listOf("Tên lớp", "Khối học"), listOf("8A", 8), listOf("9B", 9)))
        assertEquals(listOf("6A", "6B", "7A", "8A", "9B"), c.project.classes.map { it.code })
        val before = c.project
        // The empty class name sits on sheet row 3, with the header as row 1. One bad row rejects
        // the whole file, so 9C is not added either.
        c.importClasses(xlsx("loi.xlsx", listOf("Tên lớp", "Khối học"), listOf("9C", 9), listOf("", 9)))
        assertEquals(before, c.project)
        assertEquals(listOf(3), c.importIssues.filter { it.severity.name == "ERROR" }.map { it.row })
        // The error workbook is built from the issues of the failed import just above.
        c.exportClassImportErrors(dir.resolve("loi_ra.xlsx"))
        assertTrue(Files.exists(dir.resolve("loi_ra.xlsx")))
    }

    @Test
    fun `an assignment import is previewed, then confirmed or cancelled`() {
        // Assignments are cleared so that a previewed import can be told apart from a confirmed
        // one.
        val c = controller(TestProjects.school().copy(assignments = emptyList()))
        val file = xlsx(
            "pcgd.xlsx",
            listOf("TT", "Lớp học", "Môn học", "Giáo viên", "Phòng chức năng", "Số tiết", "Giới hạn"),
            listOf(1, "6A", "TOAN", "An", "", 4, 2),
            listOf(2, "6B", "VAN", "Binh", "", 3, 1),
        )
        // Importing only fills the preview, and the project stays unchanged until
        // confirmAssignmentImport.
        c.importAssignments(file)
        assertEquals(2, c.assignmentImportPreview!!.assignments.size)
        assertTrue(c.project.assignments.isEmpty())
        c.cancelAssignmentImport()
        assertNull(c.assignmentImportPreview)
        assertTrue(c.project.assignments.isEmpty())
        c.importAssignments(file)
        c.confirmAssignmentImport()
        // TestProjects uses codes as ids, so the pairs compare directly with the sheet's class and
        // subject cells.
        assertEquals(setOf("6A" to "TOAN", "6B" to "VAN"), c.project.assignments.map { it.classId to it.subjectId }.toSet())
    }

    @Test
    fun `a constraint edit is undone and redone`() {
        val c = controller(TestProjects.school())
        // Each triple is day, session and period. This blocks An for day 2, morning, period 1.
        c.replaceTeacherUnavailable("An", setOf(Triple(2, Session.MORNING, 1)))
        assertEquals(1, c.project.teacherUnavailableSlots.size)
        assertTrue(c.canUndoConstraints)
        c.undoConstraintChange()
        assertTrue(c.project.teacherUnavailableSlots.isEmpty())
        c.redoConstraintChange()
        assertEquals("An", c.project.teacherUnavailableSlots.single().teacherId)
    }

    @Test
    fun `solving fills the timetable and records a snapshot, and optimizing keeps it whole`() = runBlocking {
        val c = controller(TestProjects.school())
        // 45 lessons means 4+4+3+2+2 periods for each of the 3 classes, which fits within each
        // class's 25 morning slots.
        c.solveTimetable()
        assertEquals(45, c.project.placements.size)
        assertTrue(c.unplacedLessons.isEmpty())
        assertEquals(1, c.timetableHistory.size)
        assertEquals(100, c.solveCompletion!!.placementPercent)
        c.optimizeTimetable(OptimizationMode.QUICK)
        val completion = c.solveCompletion!!
        assertTrue(completion.optimization)
        assertEquals(45, c.project.placements.size)
        // A lower quality score is not worse. The status message is shown when the assertion
        // fails.
        assertTrue(completion.qualityAfter!! <= completion.qualityBefore!!, c.statusMessage)
    }

    @Test
    fun `manual edits, their undo and a snapshot restore`() = runBlocking {
        val c = controller(TestProjects.school())
        c.solveTimetable()
        val snapshot = c.timetableHistory.single()
        val placement = c.project.placements.first { it.assignmentId == "6A-TOAN" }
        // Tries every morning slot of the five days and keeps the first preview that applies
        // without changing constraints or needing a repair.
        val moved = TestProjects.school().schedule.teachingDays.flatMap { d -> (1..5).map { TimetableSlot(d, Session.MORNING, it) } }
            .map { c.previewManualMove(placement.id, it) }
            .first { it.canApply && it.constraintChanges.isEmpty && !it.requiresRepair }
        assertTrue(c.applyManualMove(moved))
        assertTrue(c.canUndoSchedule)

        // Toggled twice so the placement is no longer fixed before the later edits.
        c.togglePlacementFixed(placement.id)
        assertTrue(c.isPlacementFixed(placement.id))
        c.togglePlacementFixed(placement.id)

        val other = c.project.placements.first { it.assignmentId == "6B-VAN" }
        // 6B-VAN has 4 periods, so deleting one placement leaves exactly 1 remaining period
        // unplaced.
        assertTrue(c.deletePlacementToUnplaced(other.id))
        assertEquals(1, c.unplacedLessons.single { it.assignment.id == "6B-VAN" }.remainingPeriods)
        // The first suggested slot is previewed and applied, which empties the unplaced list
        // again.
        val suggestion = c.suggestUnplacedPlacements("6B-VAN").first()
        assertTrue(c.applyUnplacedPlacement(c.previewUnplacedPlacement("6B-VAN", suggestion.slot)))
        assertTrue(c.unplacedLessons.isEmpty())

        val breakAt = c.project.placements.first { it.assignmentId == "7A-LY" }
        // Turning the 7A-LY lesson into a class break removes that placement, leaving 44, and adds
        // one unavailable slot for 7A.
        assertTrue(c.markPlacementAsClassBreak(breakAt.id))
        assertEquals("7A", c.project.classUnavailableSlots.single().classId)
        assertEquals(44, c.project.placements.size)
        // Undo and redo move between 45 and 44 placements, so the break edit is a single undo
        // step.
        c.undoScheduleEdit()
        assertEquals(45, c.project.placements.size)
        c.redoScheduleEdit()
        assertEquals(44, c.project.placements.size)

        // The slot is now a 7A break, so inserting LY there is refused.
        assertFalse(c.bulkInsertSubjectAtSlot("LY", listOf("7A"), TimetableSlot(breakAt.dayOfWeek, breakAt.session, breakAt.period)))
        // Finds the first morning slot where 7A has no lesson and no break stands at that day and
        // period.
        val free = listOf(2, 3, 4, 5, 6).flatMap { d -> (1..5).map { TimetableSlot(d, Session.MORNING, it) } }.first { slot ->
            c.project.placements.none { it.dayOfWeek == slot.dayOfWeek && it.period == slot.period && it.assignmentId.startsWith("7A") } &&
                c.project.classUnavailableSlots.none { it.dayOfWeek == slot.dayOfWeek && it.period == slot.period }
        }
        // Placing the displaced LY period again leaves nothing unplaced. The status message
        // explains a failure.
        assertTrue(c.bulkInsertSubjectAtSlot("LY", listOf("7A"), free), c.statusMessage)
        assertTrue(c.unplacedLessons.isEmpty())
        // The snapshot from the first solve brings back all 45 placements, including the one
        // deleted earlier, by its old id.
        c.restoreTimetableSnapshot(snapshot)
        assertEquals(45, c.project.placements.size)
        assertTrue(c.project.placements.any { it.id == other.id })
    }

    @Test
    fun `one auto-finish after a stopped solve places the rest`() = runBlocking {
        val c = controller(TestProjects.school())
        // The solve runs in a child coroutine. yield lets it start before stopSolving, so it ends
        // cancelled with lessons still unplaced.
        val solving = launch { c.solveTimetable() }
        yield()
        c.stopSolving()
        solving.join()
        assertTrue(c.solveCompletion!!.cancelled && c.unplacedLessons.isNotEmpty())
        // A single automatic continuation is expected to place every remaining lesson.
        c.continueSolvingAutomatically()
        assertEquals(45, c.project.placements.size)
    }

    @Test
    fun `reliefs on an over-constrained project place more lessons`() = runBlocking {
        // An is blocked every morning on days 3 to 6, leaving only day 2's 5 periods for 12 TOAN
        // periods. That leaves 7 unplaced, so 45 − 7 = 38.
        val blocked = listOf(3, 4, 5, 6).flatMap { day -> (1..5).map { TeacherUnavailableSlot(teacherId = "An", dayOfWeek = day, session = Session.MORNING, period = it) } }
        val c = controller(TestProjects.school().copy(teacherUnavailableSlots = blocked))
        c.solveTimetable()
        val before = c.project.placements.size
        assertEquals(38, before)
        val options = c.bottleneckReliefOptions(c.solveCompletion!!)
        // A relief for the teacher-unavailable cause must be offered and auto-applicable. All
        // options are printed on failure.
        assertTrue(options.any { it.causeKey == "teacher_unavailable" && it.canAutoApply }, options.toString())
        // Only auto-applicable reliefs are applied before solving continues.
        assertTrue(c.applyBottleneckReliefsAndContinue(options.filter { it.canAutoApply }))
        assertTrue(c.project.placements.size > before)
        // The export is skipped when no completion is present.
        c.exportSolveDiagnostics(c.solveCompletion ?: return@runBlocking, dir.resolve("chan_doan.xlsx"))
    }

    @Test
    fun `excel export, backup round trip and a new project`() = runBlocking {
        // A single placement gives the class export some content.
        val c = controller(TestProjects.school().copy(placements = listOf(at("6A-TOAN", 2, 1))))
        assertTrue(c.exportSelectedExcel(dir.resolve("lop.xlsx"), ExcelTimetableExportOption.BY_CLASS, openAfterExport = false))
        assertTrue(Files.size(dir.resolve("lop.xlsx")) > 0)
        val backup = dir.resolve("sao_luu.zip")
        assertTrue(c.exportBackup(backup))
        val saved = c.project
        // newProject empties the project, so the restore below must bring back assignments and
        // placements from the zip.
        c.newProject()
        assertTrue(c.project.classes.isEmpty())
        assertTrue(c.restoreBackup(backup))
        assertEquals(saved.assignments, c.project.assignments)
        assertEquals(saved.placements, c.project.placements)
        // A controller built afresh over the same directory sees the restored classes, so the
        // restore also reached the autosave.
        assertNotNull(controller().project.classes.firstOrNull())
    }
}
