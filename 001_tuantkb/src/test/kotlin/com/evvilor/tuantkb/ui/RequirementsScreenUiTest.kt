package com.evvilor.tuantkb.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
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
        onNodeWithTag("slot-3-MORNING-2").performClick()
        onNodeWithText("GV Binh: 1 tiết không dạy").assertExists()

        onNodeWithText("Tối đa tiết / buổi", substring = false).performClick()
        onNodeWithText("An").performClick()
        onNode(hasSetTextAction() and hasText("Tối đa số tiết trong một buổi")).performTextInput("3")
        onNodeWithText("Lưu giới hạn").performClick()
        onNodeWithText("GV An: tối đa 3 tiết/buổi").assertExists()

        onNodeWithText("Buổi học theo lớp").performClick()
        onNodeWithText("6A").performClick()
        onNodeWithText("Lưu cho lớp này").performClick()
        onNodeWithText("TOAN · 6A: buổi MORNING_ONLY").assertExists()

        onNodeWithText("GV An: tối đa 3 tiết/buổi").performMouseInput { click() }
        onNodeWithText("Xóa ràng buộc này").performClick()
        onNodeWithText("GV An: tối đa 3 tiết/buổi").assertDoesNotExist()
        onNodeWithText("Hoàn tác").performClick()
        onNodeWithText("GV An: tối đa 3 tiết/buổi").assertExists()

        val project = controller.project
        assertEquals(listOf(Triple(3, Session.MORNING, 2)), project.teacherUnavailableSlots.map { Triple(it.dayOfWeek, it.session, it.period) })
        assertEquals(3, project.teacherLoadRules.single { it.teacherId == "An" }.maxPeriodsPerSession)
        assertEquals(SubjectSessionMode.MORNING_ONLY, project.subjectClassRules.first { it.subjectId == "TOAN" && it.classId == "6A" }.sessionMode)
    }
}
