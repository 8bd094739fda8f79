/*
 * Holds one timetable project as a single immutable, serializable value: school info, campuses,
 * classes, teachers, subjects, rooms, their rules and unavailable slots, assignments, and fixed
 * and generated lesson placements. Changes are made by copying, and touch records when a copy was
 * made.
 */
package com.evvilor.tuantkb.domain

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, a key missing from the input takes the default here, so a stored
 * project without schemaVersion decodes as 10. Defaults are evaluated per instance, and createdAt
 * and updatedAt read the clock separately.
 */
@Serializable
data class SchoolProject(
    val schemaVersion: Int = 10,
    val id: String = newId(),
    val school: SchoolInfo = SchoolInfo(),
    val campuses: List<Campus> = listOf(Campus()),
    val campusTravelRules: List<CampusTravelRule> = emptyList(),
    val preferCampusConsolidation: Boolean = true,
    val schedule: ScheduleConfig = ScheduleConfig(),
    val classes: List<SchoolClass> = emptyList(),
    val teachers: List<Teacher> = emptyList(),
    val subjects: List<Subject> = emptyList(),
    val subjectSessionRules: List<SubjectSessionRule> = emptyList(),
    val shiftSplitEnabled: Boolean = false,
    val shiftSplitGroups: List<ShiftSplitGroup> = emptyList(),
    val subjectClassRules: List<SubjectClassRule> = emptyList(),
    val subjectConsecutiveRules: List<SubjectConsecutiveRule> = emptyList(),
    val subjectUnavailableSlots: List<SubjectUnavailableSlot> = emptyList(),
    val teacherLoadRules: List<TeacherLoadRule> = emptyList(),
    val subjectGroups: List<SubjectGroup> = emptyList(),
    val subjectGroupRules: List<SubjectGroupRule> = emptyList(),
    val rooms: List<Room> = emptyList(),
    val assignments: List<TeachingAssignment> = emptyList(),
    val combinedLessonGroups: List<CombinedLessonGroup> = emptyList(),
    val teacherUnavailableSlots: List<TeacherUnavailableSlot> = emptyList(),
    val classUnavailableSlots: List<ClassUnavailableSlot> = emptyList(),
    val roomUnavailableSlots: List<RoomUnavailableSlot> = emptyList(),
    val fixedPlacements: List<FixedLessonPlacement> = emptyList(),
    val placements: List<LessonPlacement> = emptyList(),
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String = Instant.now().toString()
) {
    // Only updatedAt changes; id, createdAt and every list carry over by reference. The receiver
    // is left unchanged, so callers must keep the returned copy.
    fun touch(): SchoolProject = copy(updatedAt = Instant.now().toString())
}
