/*
 * Sets scheduling constraints on the constraints screen of TuanTkbApp and checks both the summary
 * lines shown and the rules stored in AppController.project. The first test covers a teacher's
 * blocked slot, a per-session load limit and a class session mode. It then deletes the limit from
 * a right-click menu and restores it with undo. The second test covers subject blocked slots for
 * one class and for every class, deletion of the class-specific group, and a double-period rule.
 */
package com.evvilor.tuantkb.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.TestProjects
import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.SubjectSessionMode
import com.evvilor.tuantkb.license.LicenseMode
import com.evvilor.tuantkb.license.LicenseStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

@OptIn(ExperimentalTestApi::class)
class RequirementsScreenUiTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `constraints are set, listed, deleted and restored by undo`() = runComposeUiTest {
        val controller = AppController(store = ProjectStore(dir).apply { saveAutosave(TestProjects.school()) })
        setContent { TuanTkbApp(controller, LicenseStatus(false, "", mode = LicenseMode.TRIAL)) {} }
        onNodeWithText("3. Thiết lập ràng buộc").performClick()
        onNodeWithText("Binh").performClick()
        // Grid cells carry tags of the form slot-day-session-period. With Binh selected, clicking
        // this cell stores a blocked slot for day 3, morning, period 2.
        onNodeWithTag("slot-3-MORNING-2").performClick()
        onNodeWithText("GV Binh: 1 tiết không dạy").assertExists()

        // substring = false limits the match to the exact label, not longer texts that contain it.
        onNodeWithText("Tối đa tiết / buổi", substring = false).performClick()
        onNodeWithText("An").performClick()
        onNode(hasSetTextAction() and hasText("Tối đa số tiết trong một buổi")).performTextInput("3")
        onNodeWithText("Lưu giới hạn").performClick()
        onNodeWithText("GV An: tối đa 3 tiết/buổi").assertExists()

        onNodeWithText("Buổi học theo lớp").performClick()
        onNodeWithText("6A").performClick()
        // No subject or mode is picked on this screen. The summary and the final check still
        // expect TOAN with MORNING_ONLY for 6A.
        onNodeWithText("Lưu cho lớp này").performClick()
        onNodeWithText("TOAN · 6A: buổi MORNING_ONLY").assertExists()

        // A plain left click must not open the delete menu. Only the right click does, and that
        // menu also offers Bỏ chọn.
        onNodeWithText("GV An: tối đa 3 tiết/buổi").performMouseInput { click() }
        onNodeWithText("Xóa ràng buộc này").assertDoesNotExist()
        onNodeWithText("GV An: tối đa 3 tiết/buổi").performMouseInput { rightClick() }
        onNodeWithText("Bỏ chọn").assertExists()
        onNodeWithText("Xóa ràng buộc này").performClick()
        onNodeWithText("GV An: tối đa 3 tiết/buổi").assertDoesNotExist()
        // Undo brings the deleted limit back, and the final teacherLoadRules check depends on
        // that.
        onNodeWithText("Hoàn tác").performClick()
        onNodeWithText("GV An: tối đa 3 tiết/buổi").assertExists()

        val project = controller.project
        assertEquals(listOf(Triple(3, Session.MORNING, 2)), project.teacherUnavailableSlots.map { Triple(it.dayOfWeek, it.session, it.period) })
        assertEquals(3, project.teacherLoadRules.single { it.teacherId == "An" }.maxPeriodsPerSession)
        assertEquals(SubjectSessionMode.MORNING_ONLY, project.subjectClassRules.first { it.subjectId == "TOAN" && it.classId == "6A" }.sessionMode)
    }

    @Test
    fun `subject bans and blocks are set for one class or every class`() = runComposeUiTest {
        val controller = AppController(store = ProjectStore(dir).apply { saveAutosave(TestProjects.school()) })
        setContent { TuanTkbApp(controller, LicenseStatus(false, "", mode = LicenseMode.TRIAL)) {} }
        onNodeWithText("3. Thiết lập ràng buộc").performClick()
        // The option lies outside the visible area, so the first scrollable container is scrolled
        // to it before the click.
        onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Thời gian không xếp môn"))
        onNodeWithText("Thời gian không xếp môn").performClick()
        onNodeWithText("TOAN").performClick()
        onNodeWithText("6A").performClick()
        onNodeWithTag("slot-2-MORNING-1").performClick()
        onNodeWithTag("slot-2-MORNING-2").performClick()
        // After Mọi lớp is chosen, the next cell clicked is stored with a null classId, meaning
        // every class.
        onNodeWithText("Mọi lớp").performClick()
        onNodeWithTag("slot-3-MORNING-1").performClick()
        // Two 6A entries and one entry for every class are expected, in the order their cells were
        // clicked.
        assertEquals(listOf("6A", "6A", null), controller.project.subjectUnavailableSlots.map { it.classId })
        onNodeWithText("TOAN · mọi lớp: 1 tiết không xếp").assertExists()
        // Both 6A slots are summarised on one line, and deleting that line removes both, leaving
        // only the entry for every class.
        onNodeWithText("TOAN · 6A: 2 tiết không xếp").performMouseInput { rightClick() }
        onNodeWithText("Xóa ràng buộc này").performClick()
        assertEquals(listOf(null), controller.project.subjectUnavailableSlots.map { it.classId })

        onNodeWithText("Tiết đôi / tiết liền").performClick()
        onNodeWithText("TOAN").performClick()
        onNodeWithText("6A").performClick()
        // Only one text field is on screen at this point, so matching on the set-text action alone
        // is enough.
        onNode(hasSetTextAction()).performTextReplacement("1")
        onNodeWithText("Lưu tiết đôi").performClick()
        onNodeWithText("TOAN · 6A: 1 block 2 tiết").assertExists()
        // The double-period rule must be stored for class 6A, not for every class.
        assertEquals("6A", controller.project.subjectConsecutiveRules.single().classId)
    }
}
