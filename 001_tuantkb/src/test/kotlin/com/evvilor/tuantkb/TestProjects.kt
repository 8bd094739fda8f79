package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.ScheduleConfig
import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.SchoolInfo
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.SchoolType
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.Subject
import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.TeachingAssignment
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.nio.file.Files
import java.nio.file.Path

/** Small projects built in code for the tests: classes 6A, 6B, 7A; subjects TOAN, VAN, ANH, LY, SU. */
object TestProjects {
    // The shell checks for updates at start; tests point that check at a closed port of this machine.
    init {
        System.setProperty("tuantkb.updateManifestUrl", "http://127.0.0.1:9/update.json")
    }

    fun school(days: List<Int> = listOf(2, 3, 4, 5, 6), morning: Int = 5): SchoolProject {
        val classes = listOf("6A", "6B", "7A").map { SchoolClass(id = it, code = it, grade = it.take(1).toInt()) }
        val teachers = listOf("An", "Binh", "Chi", "Dung").map { Teacher(id = it, code = it, fullName = "Nguyễn Văn $it", shortName = it) }
        val subjects = listOf("TOAN", "VAN", "ANH", "LY", "SU").map { Subject(id = it, code = it, name = it) }
        // Each class: TOAN 4 (An), VAN 4 (Binh), ANH 3 (Chi), LY 2 (Dung), SU 2 (Dung); 15 of 25 slots.
        val load = listOf("TOAN" to ("An" to 4), "VAN" to ("Binh" to 4), "ANH" to ("Chi" to 3), "LY" to ("Dung" to 2), "SU" to ("Dung" to 2))
        val assignments = classes.flatMap { c ->
            load.map { (subject, tp) -> TeachingAssignment(id = "${c.id}-$subject", classId = c.id, subjectId = subject, teacherIds = listOf(tp.first), periodsPerWeek = tp.second, maxPeriodsPerSession = 2) }
        }
        return SchoolProject(
            school = SchoolInfo(name = "THCS Thử", schoolType = SchoolType.SECONDARY),
            schedule = ScheduleConfig(teachingDays = days, morningPeriods = morning, afternoonPeriods = 0, hasAfternoonSession = false),
            classes = classes, teachers = teachers, subjects = subjects, assignments = assignments,
        )
    }

    fun at(assignmentId: String, day: Int, period: Int, id: String = "$assignmentId@$day.$period") =
        LessonPlacement(id = id, assignmentId = assignmentId, dayOfWeek = day, session = Session.MORNING, period = period)

    /** A one-sheet workbook "DS" with the given rows, written to dir/name. */
    fun xlsx(dir: Path, name: String, vararg rows: List<Any>): Path = dir.resolve(name).also { path ->
        XSSFWorkbook().use { workbook ->
            val sheet = workbook.createSheet("DS")
            rows.forEachIndexed { r, cells ->
                val row = sheet.createRow(r)
                cells.forEachIndexed { c, v -> if (v is Number) row.createCell(c).setCellValue(v.toDouble()) else row.createCell(c).setCellValue(v.toString()) }
            }
            Files.newOutputStream(path).use(workbook::write)
        }
    }
}
