package com.evvilor.tuantkb.excel

import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.Subject
import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.TeachingAssignment
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class ExcelExporter {
    private class ExportIndex(project: SchoolProject) {
        val assignmentsById: Map<String, TeachingAssignment> = project.assignments.associateBy { it.id }
        val subjectsById: Map<String, Subject> = project.subjects.associateBy { it.id }
        val classesById: Map<String, SchoolClass> = project.classes.associateBy { it.id }
        val teachersById: Map<String, Teacher> = project.teachers.associateBy { it.id }
        /**
         * Linked maps keep keys in the order placements appear in the project.
         */
        val classSlots = linkedMapOf<ExportSlotKey, LessonPlacement>()
        val teacherSlots = linkedMapOf<ExportSlotKey, MutableList<LessonPlacement>>()
        val roomSlots = linkedMapOf<ExportSlotKey, MutableList<LessonPlacement>>()

        init {
            // Index each placement by class, by every teacher and by room for the same time slot.
            project.placements.forEach { placement ->
                val assignment = assignmentsById[placement.assignmentId] ?: return@forEach
                // Builds the same day, session and period key for whichever class, teacher or room
                // id is passed in.
                val slot = { entityId: String ->
                    ExportSlotKey(entityId, placement.dayOfWeek, placement.session, placement.period)
                }
                // Only one placement is kept per class slot, so a later placement for the same
                // class and time replaces an earlier one. Teacher and room slots keep lists, so
                // every clashing placement is retained there.
                classSlots[slot(assignment.classId)] = placement
                assignment.teacherIds.forEach { teacherId ->
                    teacherSlots.getOrPut(slot(teacherId)) { mutableListOf() }.add(placement)
                }
                // Placements without a room are left out of the room index.
                assignment.roomId?.let { roomId ->
                    roomSlots.getOrPut(slot(roomId)) { mutableListOf() }.add(placement)
                }
            }
        }
    }

    /**
     * Entries are lowercase and come in accented, unaccented and English forms, so lookups must
     * use lowercased text.
     */
    private companion object {
        val CLASS_NAME_HEADERS = setOf("tên lớp", "ten lop", "class name")
        val GRADE_HEADERS = setOf("khối học", "khoi hoc", "grade")
        val CAMPUS_HEADERS = setOf("cơ sở/phân hiệu", "co so/phan hieu", "campus")
    }

    /**
     * Each entry's widths list needs one value per header, in the same order.
     */
    private enum class CatalogTemplate(
        val headers: List<String>,
        val widths: List<Int>,
        val blankRows: Int = 500
    ) {
        TEACHER(
            headers = listOf("TT", "Họ và tên", "Tổ/Bộ môn", "Ghi chú", "ID nội bộ"),
            widths = listOf(5, 30, 18, 28, 12),
            blankRows = 500
        ),
        CLASS(
            headers = listOf("TT", "Tên lớp", "Khối học", "Buổi học", "Cơ sở/Phân hiệu", "Ghi chú", "ID nội bộ"),
            widths = listOf(5, 18, 13, 13, 28, 28, 12),
            blankRows = 300
        ),
        SUBJECT(
            headers = listOf("TT", "Tên môn học", "Mã môn học", "Ghi chú", "ID nội bộ"),
            widths = listOf(5, 24, 14, 28, 12),
            blankRows = 300
        ),
        ROOM(
            headers = listOf("TT", "Tên phòng chức năng", "Mã phòng chức năng", "Ghi chú", "ID nội bộ"),
            widths = listOf(5, 24, 14, 28, 12),
            blankRows = 300
        )
    }

    /**
     * Class, teacher and room keys live in separate maps, so equal ids from different kinds never
     * collide.
     */
    private data class ExportSlotKey(
        val entityId: String,
        val day: Int,
        val session: Session,
        val period: Int
    )

    private data class ScheduleEntity(
        val id: String,
        val label: String
    )

    /**
     * Styles belong to the workbook they were created in, so they are built once here and shared
     * across cells.
     */
    private class ImportTemplateStyles(workbook: XSSFWorkbook) {
        private val thinBorder: (XSSFCellStyle) -> Unit = { style: XSSFCellStyle ->
            style.borderTop = BorderStyle.THIN
            style.borderBottom = BorderStyle.THIN
            style.borderLeft = BorderStyle.THIN
            style.borderRight = BorderStyle.THIN
        }

        val header = workbook.createCellStyle().apply {
            thinBorder(this)
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            // The foreground colour only shows because the fill pattern is set to solid
            // foreground.
            fillForegroundColor = IndexedColors.GREY_25_PERCENT.index
            fillPattern = FillPatternType.SOLID_FOREGROUND
            setFont(workbook.createFont().apply {
                fontName = "Times New Roman"
                fontHeightInPoints = 10
                bold = true
            })
        }

        val body = workbook.createCellStyle().apply {
            thinBorder(this)
            alignment = HorizontalAlignment.LEFT
            verticalAlignment = VerticalAlignment.CENTER
            setFont(workbook.createFont().apply {
                fontName = "Times New Roman"
                fontHeightInPoints = 10
            })
        }

        val center = workbook.createCellStyle().apply {
            thinBorder(this)
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.CENTER
            setFont(workbook.createFont().apply {
                fontName = "Times New Roman"
                fontHeightInPoints = 10
            })
        }
    }
}
