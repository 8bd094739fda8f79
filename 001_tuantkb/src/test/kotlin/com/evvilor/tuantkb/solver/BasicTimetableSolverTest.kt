/*
 * Exercises BasicTimetableSolver on the shared TestProjects school, whose 45 lesson periods a full
 * solve must place. noClash is the common check: in each (day, session, period) slot no teacher or
 * class may appear twice, and both the editor's advanced-constraint validation and the solver's
 * integrity validation must report nothing. The tests cover a solve around a blocked slot and a
 * fixed lesson, an impossible project with diagnostics, a seeded solve, cancellation, and local
 * search that must keep every lesson placed without raising the penalty.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.TestProjects
import com.evvilor.tuantkb.TestProjects.at
import com.evvilor.tuantkb.domain.FixedLessonPlacement
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.SubjectConsecutiveRule
import com.evvilor.tuantkb.domain.TeacherUnavailableSlot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BasicTimetableSolverTest {
    private val solver = BasicTimetableSolver()
    private val editor = TimetableEditor()

    /**
     * Teachers are flattened over every teacher id of each assignment, so an assignment with
     * several teachers counts all of them. byId.getValue throws for a placement whose assignment
     * id is unknown, which also fails the test.
     */
    private fun noClash(project: com.evvilor.tuantkb.domain.SchoolProject, placements: List<com.evvilor.tuantkb.domain.LessonPlacement>) {
        val byId = project.assignments.associateBy { it.id }
        placements.groupBy { Triple(it.dayOfWeek, it.session, it.period) }.values.forEach { rows ->
            val teachers = rows.flatMap { byId.getValue(it.assignmentId).teacherIds }
            val classes = rows.map { byId.getValue(it.assignmentId).classId }
            assertEquals(teachers.distinct(), teachers)
            assertEquals(classes.distinct(), classes)
        }
        assertTrue(editor.validateAdvancedConstraints(project, placements, project.assignments.map { it.id }.toSet()).isEmpty())
        assertTrue(solver.validatePlacementIntegrity(project, placements).isEmpty())
    }

    @Test
    fun `a feasible project is solved to 100 percent around a blocked slot and a fixed lesson`() {
        val base = TestProjects.school()
        val project = base.copy(
            teacherUnavailableSlots = listOf(TeacherUnavailableSlot(teacherId = "An", dayOfWeek = 2, session = Session.MORNING, period = 1)),
            fixedPlacements = listOf(FixedLessonPlacement(assignmentId = "7A-SU", dayOfWeek = 6, session = Session.MORNING, period = 5)),
            subjectConsecutiveRules = listOf(SubjectConsecutiveRule("VAN", "6A", doublePeriodsPerWeek = 1)),
        )
        val progress = mutableListOf<SolverProgress>()
        // Every progress report is kept, so that the last one can be checked against the final 45
        // of 45 count.
        val result = solver.solve(project, attempts = 50, timeLimitMillis = 20_000, onProgress = { progress += it })
        assertTrue(result.unplaced.isEmpty(), result.diagnostics.toString())
        assertEquals(45, result.placements.size)
        noClash(project, result.placements)
        // An's blocked slot is day 2, period 1. Following the file's own note that TOAN is An's
        // subject, no TOAN lesson may sit there. This check matches on day and period only, not
        // session.
        assertTrue(result.placements.none { it.dayOfWeek == 2 && it.period == 1 && it.assignmentId.endsWith("TOAN") })
        assertTrue(result.placements.any { it.assignmentId == "7A-SU" && it.dayOfWeek == 6 && it.period == 5 })
        assertEquals(45, progress.last().placedPeriods)
        assertEquals(45, progress.last().totalPeriods)
    }

    @Test
    fun `an over-constrained project reports the cause and a seeded run keeps the seed`() {
        val base = TestProjects.school()
        // An may only teach on Monday: 12 TOAN periods for 5 slots.
        val blocked = listOf(3, 4, 5, 6).flatMap { day -> (1..5).map { TeacherUnavailableSlot(teacherId = "An", dayOfWeek = day, session = Session.MORNING, period = it) } }
        val project = base.copy(teacherUnavailableSlots = blocked)
        val result = solver.solve(project, attempts = 20, timeLimitMillis = 5_000)
        // With 12 TOAN periods and 5 usable slots, 12 − 5 = 7 periods must remain unplaced in
        // total.
        assertEquals(7, result.unplaced.sumOf { it.remainingPeriods })
        // One diagnostic is expected per unplaced assignment, in the same order.
        assertEquals(result.unplaced.map { it.assignment.id }, result.diagnostics.map { it.assignmentId })
        assertTrue(result.diagnostics.all { d -> d.causes.any { it.key == "teacher_unavailable" } && d.suggestions.isNotEmpty() })
        noClash(project, result.placements)

        // The seeded solve runs on the unconstrained base project. It must return these two
        // placements unchanged while still leaving nothing unplaced.
        val seed = listOf(at("6A-VAN", 4, 2), at("6B-ANH", 5, 5))
        val seeded = solver.solve(base, attempts = 20, timeLimitMillis = 20_000, seedPlacements = seed)
        assertTrue(seeded.placements.containsAll(seed))
        assertTrue(seeded.unplaced.isEmpty())
    }

    @Test
    fun `a cancelled run stops early with cancelled set`() {
        // shouldCancel answers true from the start, so the run must stop before placing anything
        // and report all 45 periods as remaining.
        val result = solver.solve(TestProjects.school(), attempts = 1_000, timeLimitMillis = 60_000, shouldCancel = { true })
        assertTrue(result.cancelled)
        assertTrue(result.placements.isEmpty())
        assertEquals(45, result.unplaced.sumOf { it.remainingPeriods })
    }

    @Test
    fun `local search keeps every lesson placed and never raises the penalty`() {
        val project = TestProjects.school()
        val solved = solver.solve(project, attempts = 50, timeLimitMillis = 20_000).placements
        // The same profile is used for the penalty before and after local search, so the two
        // numbers are comparable.
        val profile = OptimizationProfile.FULL_POWER
        val before = solver.qualityPenalty(project, solved, profile)
        val result = solver.optimizeLocalSearch(project, solved, profile, OptimizationMode.QUICK, 20_000, 20_000)
        assertTrue(result.unplaced.isEmpty())
        noClash(project, result.placements)
        assertTrue(solver.qualityPenalty(project, result.placements, profile) <= before)
        // Equal id sets show that local search only repositions existing placements and never
        // adds, drops or renames one.
        assertEquals(result.placements.map { it.id }.toSet(), solved.map { it.id }.toSet())
        assertTrue(result.optimizationStopReason in setOf(OptimizationStopReason.TARGET_REACHED, OptimizationStopReason.CONVERGED, OptimizationStopReason.ITERATION_LIMIT))
        // The totalPenalty from qualityKpis must equal qualityPenalty for the same placements and
        // profile.
        assertEquals(before, solver.qualityKpis(project, solved, profile).totalPenalty)
    }
}
