/*
 * Writes the test school to Word files for every export scope, plus one whole-school file for the
 * morning session grouped by teacher. Each file is read back as plain text, and the placed
 * subjects must show up in it.
 */
package com.evvilor.tuantkb.word

import com.evvilor.tuantkb.TestProjects
import com.evvilor.tuantkb.TestProjects.at
import com.evvilor.tuantkb.domain.TimetableSessionScope
import org.apache.poi.xwpf.extractor.XWPFWordExtractor
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class WordExporterTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Opens the .docx with Apache POI and returns all its paragraph and table text as one string.
     */
    private fun text(path: Path) = Files.newInputStream(path).use { XWPFWordExtractor(XWPFDocument(it)).use { e -> e.text } }

    @Test
    fun `every scope and the whole school by session hold the lessons`() {
        // Only two lessons are placed, so every scope has to print both subjects.
        val project = TestProjects.school().copy(placements = listOf(at("6A-TOAN", 2, 1), at("7A-ANH", 3, 2)))
        val exporter = WordExporter()
        WordExportScope.entries.forEach { scope ->
            val path = dir.resolve(scope.defaultFileName)
            exporter.export(project, path, scope)
            val text = text(path)
            assertTrue("TOAN" in text && "ANH" in text, "$scope: $text")
        }
        val path = dir.resolve("sang.docx")
        exporter.exportWholeSchoolByTeacher(project, path, TimetableSessionScope.MORNING)
        assertTrue("TOAN" in text(path) && "7A" in text(path))
    }
}
