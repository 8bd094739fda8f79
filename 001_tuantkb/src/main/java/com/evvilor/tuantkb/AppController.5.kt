package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.ClassUnavailableSlot
import com.evvilor.tuantkb.domain.Room
import com.evvilor.tuantkb.domain.RoomUnavailableSlot
import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.Subject
import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.TeacherUnavailableSlot
import com.evvilor.tuantkb.domain.TeachingAssignment

class AppController {

    fun updateClassCampus(classId: String, campusId: String): Boolean {
        // The campus is checked before the class. An unknown campus fails with a message, but an
        // unknown class fails silently.
        if (project.campuses.none { it.id == campusId }) {
            setStatusMessage("Phân hiệu chưa được khai báo.")
            return false
        }
        val sc = project.classes.firstOrNull { it.id == classId } ?: return false
        // If the campus is unchanged, the method returns true without updating the project or the
        // status.
        if (sc.campusId == campusId) {
            return true
        }
        updateProject(project.copy(classes = project.classes.map {
            if (it.id == classId) it.copy(campusId = campusId) else it
        }), true)
        setStatusMessage("Đã cập nhật phân hiệu lớp ${sc.code}.")
        return true
    }


    fun sortClasses(ascending: Boolean = true) { val comparator = compareBy<SchoolClass> { it.code }; updateProject(project.copy(classes = project.classes.sortedWith(if (ascending) comparator else comparator.reversed()))); setStatusMessage(if (ascending) "Đã sắp xếp lớp A → Z." else "Đã sắp xếp lớp Z → A.") }

    /**
     * Teachers sort by the text after the last space in the name, then by the full name. A name
     * with no space sorts by the whole name. The reversed order flips both keys.
     */
    fun sortTeachers(ascending: Boolean = true) { val comparator = compareBy<Teacher> { it.name.substringAfterLast(' ') }.thenBy { it.name }; updateProject(project.copy(teachers = project.teachers.sortedWith(if (ascending) comparator else comparator.reversed()))); setStatusMessage(if (ascending) "Đã sắp xếp giáo viên A → Z." else "Đã sắp xếp giáo viên Z → A.") }

    fun sortSubjects(ascending: Boolean = true) { val comparator = compareBy<Subject> { it.name }.thenBy { it.code }; updateProject(project.copy(subjects = project.subjects.sortedWith(if (ascending) comparator else comparator.reversed()))); setStatusMessage(if (ascending) "Đã sắp xếp môn A → Z." else "Đã sắp xếp môn Z → A.") }

    fun sortRooms(ascending: Boolean = true) { val comparator = compareBy<Room> { it.code }.thenBy { it.name }; updateProject(project.copy(rooms = project.rooms.sortedWith(if (ascending) comparator else comparator.reversed()))); setStatusMessage(if (ascending) "Đã sắp xếp phòng A → Z." else "Đã sắp xếp phòng Z → A.") }

    fun moveClass(id: String, direction: Int) = reorderById(project.classes, id, direction) { project.copy(classes = it) }

    fun moveTeacher(id: String, direction: Int) = reorderById(project.teachers, id, direction) { project.copy(teachers = it) }

    fun moveSubject(id: String, direction: Int) = reorderById(project.subjects, id, direction) { project.copy(subjects = it) }

    fun moveRoom(id: String, direction: Int) = reorderById(project.rooms, id, direction) { project.copy(rooms = it) }

    // Moves the item with the given id by `direction` places, clamped to the list bounds.
    private fun <T : Any> reorderById(items: List<T>, id: String, direction: Int, copyProject: (List<T>) -> SchoolProject) {
        // A zero step, or a list with fewer than two items, has nothing to move.
        if (direction == 0 || items.size < 2) {
            return
        }
        // Only these four types are matched by id. A list of any other type never finds an index
        // and is left unchanged.
        val index = items.indexOfFirst { item ->
            when (item) {
                is SchoolClass -> item.id == id
                is Teacher -> item.id == id
                is Subject -> item.id == id
                is Room -> item.id == id
                else -> false
            }
        }
        if (index < 0) {
            return
        }
        // The target is clamped, so a large step stops at an end. With index 1 and direction -5
        // the target is 0; a move that ends where it started does nothing.
        val target = (index + direction).coerceIn(0, items.lastIndex)
        if (target == index) {
            return
        }
        // Removing first and then inserting at target shifts the item correctly. Moving A in [A,
        // B, C] by +1 gives [B, C] and then [B, A, C].
        val nextItems = items.toMutableList().also { it.add(target, it.removeAt(index)) }
        updateProject(copyProject(nextItems))
    }

    fun updateAssignment(assignment: TeachingAssignment) {
        // If no assignment has this id, the list stays the same, but the project update and status
        // message still run.
        updateProject(project.copy(assignments = project.assignments.map {
            if (it.id == assignment.id) assignment else it
        }))
        setStatusMessage("Đã cập nhật phân công giảng dạy.")
    }

    fun replaceTeacherUnavailable(teacherId: String, slots: Set<Triple<Int, Session, Int>>) {
        rememberConstraintChange()
        // This replaces all of the teacher's slots, so an empty set clears them. The other
        // teachers' slots keep their order.
        updateProject(project.copy(
            teacherUnavailableSlots = project.teacherUnavailableSlots.filterNot { it.teacherId == teacherId } +
                slots.map { (day, session, period) -> TeacherUnavailableSlot(teacherId = teacherId, day = day, session = session, period = period) }
        ))
        setStatusMessage("Đã lưu ràng buộc thời gian giáo viên. Cần xếp lại TKB để áp dụng.")
    }

    fun replaceClassUnavailable(classId: String, slots: Set<Triple<Int, Session, Int>>) {
        rememberConstraintChange()
        updateProject(project.copy(
            classUnavailableSlots = project.classUnavailableSlots.filterNot { it.classId == classId } +
                slots.map { (day, session, period) -> ClassUnavailableSlot(classId = classId, day = day, session = session, period = period) }
        ))
        setStatusMessage("Đã lưu ràng buộc thời gian lớp. Cần xếp lại TKB để áp dụng.")
    }

    fun replaceRoomUnavailable(roomId: String, slots: Set<Triple<Int, Session, Int>>) {
        rememberConstraintChange()
        updateProject(project.copy(
            roomUnavailableSlots = project.roomUnavailableSlots.filterNot { it.roomId == roomId } +
                slots.map { (day, session, period) -> RoomUnavailableSlot(roomId = roomId, day = day, session = session, period = period) }
        ))
        setStatusMessage("Đã lưu ràng buộc thời gian phòng. Cần xếp lại TKB để áp dụng.")
    }

}
