/*
 * Adds, edits and deletes classes, teachers, subjects and rooms through the data-screen dialogs,
 * starting from an empty SchoolProject saved as the autosave. Each section is opened by its tab
 * label and filled through labelled fields. The final assertions read AppController.project and
 * show how the dialogs derive stored values from what was typed.
 */
package com.evvilor.tuantkb.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.TestProjects
import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.license.LicenseMode
import com.evvilor.tuantkb.license.LicenseStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

@OptIn(ExperimentalTestApi::class)
class DataScreenUiTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `classes, teachers, subjects and rooms are added, edited and deleted through the dialogs`() = runComposeUiTest {
        TestProjects.school()
        val controller = AppController(store = ProjectStore(dir).apply { saveAutosave(SchoolProject()) })
        setContent { TuanTkbApp(controller, LicenseStatus(false, "", mode = LicenseMode.TRIAL)) {} }
        // Finds an input by its label, accepting only nodes with a set-text action so that other
        // nodes with the same text are not matched.
        fun field(label: String) = onNode(hasSetTextAction() and hasText(label))

        onNodeWithText("Lớp học").performClick()
        onNodeWithText("Thêm").performClick()
        // The name is typed as 7a1. The final check expects code 7A1 with grade 7, so the dialog
        // is expected to upper-case the name and derive the grade from it.
        field("Tên lớp").performTextInput("7a1")
        onNodeWithText("Lưu").performClick()

        onNodeWithText("Giáo viên").performClick()
        onNodeWithText("Thêm").performClick()
        field("Họ và tên").performTextInput("Nguyễn Thị Bình")
        // Tab moves focus out of the name field. After that the short name Bình must already show
        // in the unmerged tree, and it is the shortName stored for the teacher.
        field("Họ và tên").performKeyInput { pressKey(Key.Tab) }
        onNodeWithText("Bình", useUnmergedTree = true).assertExists()
        onNodeWithText("Lưu").performClick()

        onNodeWithText("Môn học").performClick()
        onNodeWithText("Thêm").performClick()
        field("Mã môn").performTextInput("TOAN")
        field("Tên môn").performTextInput("Toan")
        onNodeWithText("Lưu").performClick()
        // A double-click on the subject row opens it for editing. The name is replaced while the
        // code stays TOAN.
        onNodeWithText("TOAN").performTouchInput { doubleClick() }
        field("Tên môn").performTextReplacement("Toán học")
        onNodeWithText("Lưu").performClick()

        onNodeWithText("Phòng chức năng").performClick()
        onNodeWithText("Thêm").performClick()
        field("Mã phòng").performTextInput("LAB")
        field("Tên phòng").performTextInput("Phòng thí nghiệm")
        onNodeWithText("Lưu").performClick()
        // The room goes through the right-click menu and a confirmation, so the rooms list must
        // end empty.
        onNodeWithText("LAB").performMouseInput { rightClick() }
        onNodeWithText("Xóa").performClick()
        onNodeWithText("Đồng ý").performClick()

        val project = controller.project
        assertEquals(listOf("7A1" to 7), project.classes.map { it.code to it.grade })
        assertEquals(listOf("Bình"), project.teachers.map { it.shortName })
        assertEquals(listOf("TOAN" to "Toán học"), project.subjects.map { it.code to it.name })
        assertEquals(emptyList<Any>(), project.rooms)
    }
}
