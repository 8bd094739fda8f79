/*
 * Clicks the solve button on the timetable screen and waits for the solve to finish. It then
 * checks the status line and the class and teacher grids. Finally it exports the timetable to Word
 * and reads the text back with Apache POI.
 */
package com.evvilor.tuantkb.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.TestProjects
import com.evvilor.tuantkb.data.ProjectStore
import com.evvilor.tuantkb.license.LicenseMode
import com.evvilor.tuantkb.license.LicenseStatus
import com.evvilor.tuantkb.ui.screens.exportWord
import com.evvilor.tuantkb.word.WordExportScope
import com.evvilor.tuantkb.word.WordExporter
import kotlinx.coroutines.runBlocking
import org.apache.poi.xwpf.extractor.XWPFWordExtractor
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

@OptIn(ExperimentalTestApi::class)
class ScheduleScreenUiTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `solving from the button fills the class grid and the Word export holds the lessons`() = runComposeUiTest {
        val controller = AppController(store = ProjectStore(dir.resolve("app")).apply { saveAutosave(TestProjects.school()) })
        setContent { TuanTkbApp(controller, LicenseStatus(false, "", mode = LicenseMode.TRIAL)) {} }
        onNodeWithText("4. Xếp và hoàn thiện").performClick()
        onNodeWithText("Xếp TKB").performClick()
        // The solve finishes asynchronously. waitUntil polls until all 45 placements exist and
        // isSolving is false, and fails after 20 seconds.
        waitUntil(timeoutMillis = 20_000) { controller.project.placements.size == 45 && !controller.isSolving }
        onNodeWithText("Đã xếp 45/45 tiết (100%), còn 0 tiết.").assertExists()
        // TOAN - An must appear four times in the class grid shown first. After switching to the
        // GV view and choosing Binh, VAN - 6A must also appear four times.
        assertEquals(4, onAllNodesWithText("TOAN - An").fetchSemanticsNodes().size)
        onNodeWithText("GV").performClick()
        onNodeWithText("Binh").performClick()
        assertEquals(4, onAllNodesWithText("VAN - 6A").fetchSemanticsNodes().size)

        val path = dir.resolve("tkb.docx")
        // exportWord gets a file label and a block that writes the document. The status message is
        // expected to name that label.
        runBlocking { exportWord(controller, "tkb.docx") { WordExporter().export(controller.project, path, WordExportScope.CLASS) } }
        assertEquals("Đã xuất Word: tkb.docx", controller.statusMessage)
        // The document is opened with XWPFDocument and its plain text is extracted to check that
        // subject and class names were written.
        val text = Files.newInputStream(path).use { XWPFWordExtractor(XWPFDocument(it)).use { e -> e.text } }
        assertTrue("TOAN" in text && "6B" in text)
    }
}
