/*
 * Drives the licence activation screen and the main app shell through Compose UI tests, clicking
 * on-screen texts and checking what appears afterwards. Each test builds its real collaborators
 * inside a fresh JUnit temp directory, so no licence, trial or project file survives from an
 * earlier run. The screens report back only through the lambdas passed to them, which the tests
 * capture in local variables and then assert on.
 */
package com.evvilor.tuantkb.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.TestProjects
import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.license.LicenseManager
import com.evvilor.tuantkb.license.LicenseMode
import com.evvilor.tuantkb.license.LicenseStatus
import com.evvilor.tuantkb.license.MachineIdentity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

@OptIn(ExperimentalTestApi::class)
class ShellUiTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `the activation screen refuses a pasted key and hands over after a trial starts`() = runComposeUiTest {
        // Both the licence file and the trial file point into the empty temp directory, so the
        // screen opens with no activation and no trial started.
        val manager = LicenseManager(MachineIdentity("TKB-AAAA-BBBB-CCCC-DDDD-EEEE-FFFF", "Thiết bị"), dir.resolve("license.key"), dir.resolve("trial.dat"))
        var handedOver: LicenseStatus? = null
        // The trailing lambda is the hand-over callback; it stays null until the screen decides to
        // grant access.
        setContent { ActivationScreen(manager, manager.currentStatus()) { handedOver = it } }
        onNodeWithText("TKB-AAAA-BBBB-CCCC-DDDD-EEEE-FFFF").assertExists()
        onNodeWithText("Activation key").performTextInput("TUANTKB1.abc.def")
        onNodeWithText("Kích hoạt").performClick()
        onNodeWithText("Bản cài chưa được cấu hình khóa bản quyền.").assertExists()
        // A rejected key must leave the callback untouched, so a failed activation never lets the
        // user past this screen.
        assertEquals(null, handedOver)
        onNodeWithText("Dùng thử miễn phí 7 ngày").performClick()
        assertEquals(LicenseMode.TRIAL, handedOver?.mode)
        assertTrue(handedOver!!.accessAllowed)
    }

    @Test
    fun `the shell switches steps, opens activation and makes a new project after a backup`() = runComposeUiTest {
        // The school project is saved as the autosave before the controller is built, and the
        // shell is then expected to show it by its name.
        val store = ProjectStore(dir.resolve("app")).apply { saveAutosave(TestProjects.school()) }
        val controller = AppController(store = store)
        var activationAsked = false
        // A trial status with 5 days left makes the shell show a trial banner, and clicking it
        // calls the lambda.
        setContent { TuanTkbApp(controller, LicenseStatus(false, "", mode = LicenseMode.TRIAL, trialDaysRemaining = 5)) { activationAsked = true } }
        onNodeWithText("4. Xếp và hoàn thiện").performClick()
        onNodeWithText("THCS Thử").assertExists()
        onNodeWithText("Xếp TKB").assertExists()
        onNodeWithText("Dùng thử: còn 5 ngày").performClick()
        assertTrue(activationAsked)

        val backup = dir.resolve("sao_luu.zip")
        assertTrue(controller.exportBackup(backup))
        onNodeWithText("Dự án mới").performClick()
        onNodeWithText("Tạo mới").performClick()
        onNodeWithText("Trường học mới").assertExists()
        // Restoring the zip made before the new project brings the original back, including its 3
        // classes.
        assertTrue(controller.restoreBackup(backup))
        onNodeWithText("THCS Thử").assertExists()
        assertEquals(3, controller.project.classes.size)
    }
}
