/*
 * Round-trips a one-class project through ProjectStore's three kinds of storage: autosave, zip
 * backups and timetable snapshots. Each test writes with one store and reads back from the files
 * in a fresh temporary directory, so what is checked is what reached disk.
 */
package com.evvilor.tuantkb.data

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.SchoolInfo
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.Subject
import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.TeachingAssignment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ProjectStoreTest {
    @TempDir
    lateinit var dir: Path

    /**
     * One 2-period assignment with one placement, so a snapshot counts 1 placed period out of 2.
     */
    private val project = SchoolProject(
        school = SchoolInfo(name = "THCS Thử"),
        classes = listOf(SchoolClass(id = "c1", code = "6A", grade = 6)),
        teachers = listOf(Teacher(id = "t1", code = "GV1", fullName = "Nguyễn Văn An")),
        subjects = listOf(Subject(id = "s1", code = "TOAN", name = "Toán")),
        assignments = listOf(TeachingAssignment(id = "a1", classId = "c1", subjectId = "s1", teacherIds = listOf("t1"), periodsPerWeek = 2)),
        placements = listOf(LessonPlacement(assignmentId = "a1", dayOfWeek = 2, session = Session.MORNING, period = 1)),
    )

    @Test
    fun `autosave round trip fills short names`() {
        val store = ProjectStore(dir)
        store.saveAutosave(project)
        // A second store instance reads it, so the data must come from the file rather than from
        // memory.
        val loaded = ProjectStore(dir).loadAutosave()!!
        assertEquals(project.id, loaded.id)
        assertEquals(project.placements, loaded.placements)
        // The teacher was built without a short name and is expected to load with "An", the last
        // word of its full name.
        assertEquals("An", loaded.teachers.single().shortName)
    }

    @Test
    fun `backups are made, exported and restored`() {
        val store = ProjectStore(dir)
        // The label contains punctuation, and the backup must still be created directly inside
        // backupDirectory.
        val automatic = store.createAutomaticBackup(project, "Trước khi xếp!")
        assertEquals(store.backupDirectory, automatic.parent)
        assertEquals(project.assignments, store.restoreBackup(automatic)!!.assignments)
        // The "out" folder does not exist yet, so exportBackup has to create it.
        val manual = dir.resolve("out/manual.zip")
        store.exportBackup(project, manual)
        assertEquals(project.school, store.restoreBackup(manual)!!.school)
        // A file that is not a zip must give null rather than throw.
        Files.writeString(dir.resolve("broken.zip"), "not a zip")
        assertEquals(null, store.restoreBackup(dir.resolve("broken.zip")))
    }

    @Test
    fun `timetable snapshots are saved, listed per project and loaded`() {
        val store = ProjectStore(dir)
        val entry = store.saveTimetableSnapshot(project)
        assertEquals(1, entry.placedPeriods)
        assertEquals(2, entry.totalPeriods)
        // A snapshot of an empty project with another id must not appear in the listing for the
        // first project.
        store.saveTimetableSnapshot(SchoolProject())
        val listed = store.listTimetableSnapshots(project.id)
        assertEquals(listOf(entry.file), listed.map { it.file })
        assertEquals(project.placements, store.loadTimetableSnapshot(listed.single())!!.placements)
    }
}
