/*
 * Drives the assignments screen of TuanTkbApp with Compose UI test actions and checks each action
 * against AppController.project. The project starts from the autosave with no assignments. One
 * assignment is added through the dialog, edited after it is selected, and deleted from the
 * right-click menu. Finally an xlsx import built by TestProjects is confirmed in its preview.
 */
package com.evvilor.tuantkb.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.TestProjects
import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.license.LicenseMode
import com.evvilor.tuantkb.license.LicenseStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

@OptIn(ExperimentalTestApi::class)
class AssignmentsScreenUiTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `an assignment is added, changed and removed, and an import preview is confirmed`() = runComposeUiTest {
        // The autosave is written before AppController is built, so the controller starts from the
        // school project with its assignments cleared.
        val controller = AppController(store = ProjectStore(dir).apply { saveAutosave(TestProjects.school().copy(assignments = emptyList())) })
        // A trial LicenseStatus whose first argument is false is enough to reach the screens; the
        // trailing lambda does nothing.
        setContent { TuanTkbApp(controller, LicenseStatus(false, "", mode = LicenseMode.TRIAL)) {} }
        onNodeWithText("2. Phân công giảng dạy").performClick()
        onNodeWithText("Thêm phân công").performClick()
        // More than one node may show 6B, so the last such node is clicked.
        onAllNodesWithText("6B").onLast().performClick()
        onNodeWithText("LY – LY").performClick()
        onNodeWithText("Dung – Nguyễn Văn Dung").performClick()
        // Requiring a set-text action picks the input field rather than any other node with the
        // same label text.
        onNode(hasSetTextAction() and hasText("Tiết/tuần")).performTextReplacement("2")
        onNodeWithText("Lưu").performClick()
        val added = controller.project.assignments.single()
        assertEquals(listOf("6B", "LY", "Dung", 2), listOf(added.classId, added.subjectId, added.teacherIds.single(), added.periodsPerWeek))

        onNodeWithText("Dung").performClick()
        // The test clock is advanced 500 ms after the selection click, before the Sửa button is
        // looked up.
        mainClock.advanceTimeBy(500)
        onNodeWithText("Sửa").performClick()
        onNode(hasSetTextAction() and hasText("Tiết/tuần")).performTextReplacement("3")
        onNodeWithText("Lưu").performClick()
        assertEquals(3, controller.project.assignments.single().periodsPerWeek)

        onNodeWithText("Dung").performMouseInput { rightClick() }
        onNodeWithText("Xóa phân công").performClick()
        assertTrue(controller.project.assignments.isEmpty())

        // The sheet has one header row and one data row, so the confirmed import must leave the
        // single pair 7A and SU.
        controller.importAssignments(
            TestProjects.xlsx(dir, "pcgd.xlsx", listOf("Lớp học", "Môn học", "Giáo viên", "Số tiết"), listOf("7A", "SU", "Dung", 2)),
        )
        onNodeWithText("Xem trước nhập PCGD").assertExists()
        onNodeWithText("Nhập").performClick()
        assertEquals(listOf("7A" to "SU"), controller.project.assignments.map { it.classId to it.subjectId })
    }
}
