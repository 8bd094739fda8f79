/*
 * Tests manual editing on the timetable screen of a project solved before the UI starts. It covers
 * returning a lesson to the unplaced list, fixing one with Ctrl+click, the Delete key with Ctrl+Z
 * undo, and dragging an unplaced lesson back onto a grid cell. The last test drives the drop logic
 * of ScheduleEditState without the UI. Every action is checked against AppController state:
 * project.placements, fixedPlacements and unplacedLessons.
 */
package com.evvilor.tuantkb.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.TestProjects
import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.license.LicenseMode
import com.evvilor.tuantkb.license.LicenseStatus
import com.evvilor.tuantkb.solver.TimetableSlot
import com.evvilor.tuantkb.ui.screens.ScheduleEditState
import com.evvilor.tuantkb.ui.screens.finishDrag
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

@OptIn(ExperimentalTestApi::class)
class ScheduleEditingUiTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Each test gets its own controller stored under app in the temp dir. runBlocking waits for
     * solveTimetable, so each test starts from the finished solve.
     */
    private fun solved(): AppController = AppController(store = ProjectStore(dir.resolve("app")).apply { saveAutosave(TestProjects.school()) })
        .also { runBlocking { it.solveTimetable() } }

    @Test
    fun `the lesson menu deletes to unplaced and ctrl click fixes a lesson`() = runComposeUiTest {
        val controller = solved()
        setContent { TuanTkbApp(controller, LicenseStatus(false, "", mode = LicenseMode.TRIAL)) {} }
        onNodeWithText("4. Xếp và hoàn thiện").performClick()
        onAllNodesWithText("TOAN - An").onFirst().performMouseInput { rightClick() }
        onNodeWithText("Đưa về Chưa xếp").performClick()
        // Removing the first TOAN - An lesson leaves one remaining period for its assignment,
        // shown as the TOAN · 6A line.
        assertEquals(1, controller.unplacedLessons.single().remainingPeriods)
        onNodeWithText("TOAN · 6A: 1 tiết").assertExists()

        val lesson = onAllNodesWithText("VAN - Binh").onFirst()
        // Ctrl is pressed and released in separate key-input calls around the click, so the click
        // arrives with the modifier held.
        lesson.performKeyInput { keyDown(Key.CtrlLeft) }
        lesson.performMouseInput { click() }
        lesson.performKeyInput { keyUp(Key.CtrlLeft) }
        assertEquals(1, controller.project.fixedPlacements.size)
        // A fixed lesson is shown with a lock prefix on its label.
        onNodeWithText("🔒 VAN - Binh").assertExists()
    }

    @Test
    fun `Delete acts only on a lesson clicked in the grid shown and Ctrl+Z brings it back`() = runComposeUiTest {
        val controller = solved()
        setContent { TuanTkbApp(controller, LicenseStatus(false, "", mode = LicenseMode.TRIAL)) {} }
        onNodeWithText("4. Xếp và hoàn thiện").performClick()
        // The lesson is selected in the class grid. After switching to the GV grid, Delete must
        // leave every lesson placed.
        onAllNodesWithText("TOAN - An").onFirst().performMouseInput { click() }
        onNodeWithText("GV").performClick()
        onRoot().performKeyInput { pressKey(Key.Delete) }
        assertTrue(controller.unplacedLessons.isEmpty())
        onNodeWithText("Lớp").performClick()
        onAllNodesWithText("TOAN - An").onFirst().performMouseInput { click() }
        // Back in the Lớp grid the lesson is selected again, and this time Delete returns it to
        // the unplaced list.
        onRoot().performKeyInput { pressKey(Key.Delete) }
        onNodeWithText("TOAN · 6A: 1 tiết").assertExists()
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        // Ctrl+Z must restore all 45 placements and empty the unplaced list.
        assertEquals(45, controller.project.placements.size)
        assertTrue(controller.unplacedLessons.isEmpty())
    }

    @Test
    fun `a quick drag of an unplaced lesson lands on the cell under the pointer`() = runComposeUiTest {
        val controller = solved()
        val slots = { controller.project.placements.filter { it.assignmentId == "6A-TOAN" }.map { TimetableSlot(it.dayOfWeek, it.session, it.period) }.toSet() }
        val before = slots()
        setContent { TuanTkbApp(controller, LicenseStatus(false, "", mode = LicenseMode.TRIAL)) {} }
        onNodeWithText("4. Xếp và hoàn thiện").performClick()
        val lesson = onAllNodesWithText("TOAN - An").onFirst()
        // The cell's centre is read before the lesson is removed, so it marks the slot the lesson
        // is about to leave.
        val target = lesson.fetchSemanticsNode().boundsInRoot.center
        lesson.performMouseInput { rightClick() }
        onNodeWithText("Đưa về Chưa xếp").performClick()
        val row = onNodeWithText("TOAN · 6A: 1 tiết")
        val from = row.fetchSemanticsNode().boundsInRoot.center
        // The pointer moves by the offset from the unplaced row's centre to the saved cell centre,
        // with no wait between steps, so the drop lands on the original cell.
        row.performMouseInput { moveTo(center); press(); moveBy(target - from); release() }
        onNodeWithText("Áp dụng").performClick()
        // Applying the insert puts the lesson back, so the set of 6A-TOAN slots is unchanged.
        assertEquals(before, slots())
    }

    @Test
    fun `a drop on a free slot yields a pending move that applies`() {
        val controller = solved()
        val state = ScheduleEditState()
        val placement = controller.project.placements.first { it.assignmentId == "6A-SU" }
        // The slot must have no 6A lesson on that day and period. Its preview must apply with
        // exactly one move, so no other lesson is displaced.
        val free = listOf(2, 3, 4, 5, 6).flatMap { d -> (1..5).map { TimetableSlot(d, Session.MORNING, it) } }.first { slot ->
            controller.project.placements.none { it.assignmentId.startsWith("6A") && it.dayOfWeek == slot.dayOfWeek && it.period == slot.period } &&
                controller.previewManualMove(placement.id, slot).let { it.canApply && it.moves.size == 1 }
        }
        // The drag state is set by hand to what a drag from the lesson's own slot over the free
        // slot would leave.
        state.draggedPlacementId.value = placement.id
        state.draggedSlot.value = TimetableSlot(placement.dayOfWeek, placement.session, placement.period)
        state.hoveredSlot.value = free
        // finishDrag runs inside with(state) and receives the state's own holders. On this drop it
        // must store a pending move and clear the dragged placement id.
        with(state) { finishDrag(controller, draggedPlacementId, draggedUnplacedAssignmentId, draggedSlot, hoveredSlot, pendingMove, rejectedMove, pendingInsert, rejectedInsert) }
        val pending = state.pendingMove.value!!
        assertEquals(null, state.draggedPlacementId.value)
        // applyManualMove returns true when the move is applied, and the placement must then sit
        // on the free slot.
        assertTrue(controller.applyManualMove(pending))
        val moved = controller.project.placements.first { it.id == placement.id }
        assertEquals(free, TimetableSlot(moved.dayOfWeek, moved.session, moved.period))
    }
}
