/*
 * Checks TimetableEditor's preview-then-apply flow on the TestProjects school. A preview reports
 * errors, whether it can apply and any constraint changes. apply, applyInsert and applyBulkInsert
 * then change the project. The file also covers insertion suggestions ordered by score and
 * BasicTimetableSolver's placement integrity check on partial and doubled timetables.
 */
package com.evvilor.tuantkb.solver

import com.evvilor.tuantkb.TestProjects
import com.evvilor.tuantkb.TestProjects.at
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.TeacherUnavailableSlot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TimetableEditorTest {
    private val editor = TimetableEditor()
    /**
     * Every slot built in these tests is a morning slot.
     */
    private fun slot(day: Int, period: Int) = TimetableSlot(day, Session.MORNING, period)

    @Test
    fun `a move is previewed and applied, a move outside the week is refused`() {
        val project = TestProjects.school().copy(
            placements = listOf(at("6A-TOAN", 2, 1), at("6B-TOAN", 2, 2)),
            teacherUnavailableSlots = listOf(TeacherUnavailableSlot(teacherId = "An", dayOfWeek = 3, session = Session.MORNING, period = 1)),
        )
        // Day 4, period 3 clashes with neither existing placement nor An's blocked slot, so the
        // preview must be applicable.
        val preview = editor.previewMove(project, "6A-TOAN@2.1", slot(4, 3))
        assertTrue(preview.canApply, preview.errors.toString())
        val moved = editor.apply(project, preview)
        assertEquals(slot(4, 3), moved.placements.first { it.id == "6A-TOAN@2.1" }.let { TimetableSlot(it.dayOfWeek, it.session, it.period) })

        // Onto the teacher's unavailable slot the move is allowed by unlocking that slot.
        val unlocking = editor.previewMove(project, "6A-TOAN@2.1", slot(3, 1))
        // The preview lists the id of the blocking TeacherUnavailableSlot for removal, and
        // applying it leaves the project with no unavailable slots.
        assertEquals(setOf(project.teacherUnavailableSlots.single().id), unlocking.constraintChanges.removedTeacherUnavailableSlotIds)
        assertTrue(editor.apply(project, unlocking).teacherUnavailableSlots.isEmpty())

        // The test treats period 6 as outside the week. apply must throw IllegalArgumentException
        // for a preview that cannot apply.
        val refused = editor.previewMove(project, "6A-TOAN@2.1", slot(3, 6))
        assertFalse(refused.canApply)
        assertTrue(refused.errors.isNotEmpty())
        assertThrows<IllegalArgumentException> { editor.apply(project, refused) }
    }

    @Test
    fun `an unplaced lesson is inserted and suggestions are offered for it`() {
        val project = TestProjects.school().copy(placements = listOf(at("6A-TOAN", 2, 1)))
        val clash = editor.previewInsert(project, "6B-TOAN", slot(2, 1))
        // Inserting 6B-TOAN into the slot 6A-TOAN holds passes if the preview either reports
        // errors or needs other lessons moved.
        assertTrue(clash.errors.isNotEmpty() || clash.requiresRearrangement)
        val preview = editor.previewInsert(project, "6A-VAN", slot(2, 2))
        assertTrue(preview.canApply, preview.errors.toString())
        val inserted = editor.applyInsert(project, preview)
        assertEquals(1, inserted.placements.count { it.assignmentId == "6A-VAN" })

        // All three suggestions must be applicable and already in ascending score order.
        val suggestions = editor.suggestInsertions(project, "6B-TOAN", limit = 3)
        assertEquals(3, suggestions.size)
        assertTrue(suggestions.all { it.preview.canApply })
        assertEquals(suggestions.sortedBy { it.score }, suggestions)
    }

    @Test
    fun `one subject is inserted at one slot for several classes`() {
        val project = TestProjects.school().copy(placements = listOf(at("7A-VAN", 3, 2)))
        // Of the five ids, the repeated 6B-VAN and the unknown id leave three inserted and exactly
        // one skipped message.
        val result = editor.applyBulkInsert(project, listOf("6A-LY", "6B-VAN", "7A-ANH", "6B-VAN", "missing"), slot(3, 2))
        assertEquals(listOf("6A-LY", "6B-VAN", "7A-ANH"), result.insertedAssignmentIds)
        assertEquals(1, result.skippedMessages.size)
        // 7A's VAN lesson made room by moving elsewhere.
        assertEquals(1, result.relocationCount)
        // Three placements must end up on day 3, period 2, and 7A-VAN must still have exactly one
        // placement.
        assertEquals(3, result.project.placements.count { it.dayOfWeek == 3 && it.period == 2 })
        assertEquals(1, result.project.placements.count { it.assignmentId == "7A-VAN" })
    }

    @Test
    fun `placement integrity flags a double placement and passes a partial timetable`() {
        val project = TestProjects.school()
        val solver = BasicTimetableSolver()
        // A lone placement raises no issue, so a timetable with lessons still unplaced passes the
        // integrity check.
        assertTrue(solver.validatePlacementIntegrity(project, listOf(at("6A-LY", 2, 1))).isEmpty())
        // The first two entries share an assignment and a slot, and the last two share id b. Three
        // issues are expected from this list.
        val doubled = listOf(at("6A-LY", 2, 1, id = "a"), at("6A-LY", 2, 1, id = "b"), at("6A-LY", 3, 1, id = "b"))
        val issues = solver.validatePlacementIntegrity(project, doubled)
        assertEquals(3, issues.size, issues.toString())
        // A second run must give an equal list, so the issues come in a stable order.
        assertEquals(issues, solver.validatePlacementIntegrity(project, doubled))
        // The first issue carries no assignment id, and the other two are tied to 6A-LY.
        assertEquals(listOf(null, "6A-LY", "6A-LY"), issues.map { it.assignmentId })
    }
}
