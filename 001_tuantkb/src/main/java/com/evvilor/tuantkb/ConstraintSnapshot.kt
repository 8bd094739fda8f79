/*
 * Bundles all the scheduling constraint lists and the shift-split switch into one value object, so
 * they can be handed around together. As a data class it gets value equality, copy and component
 * functions for free.
 */
package com.evvilor.tuantkb

import com.evvilor.tuantkb.domain.ClassUnavailableSlot
import com.evvilor.tuantkb.domain.CombinedLessonGroup
import com.evvilor.tuantkb.domain.RoomUnavailableSlot
import com.evvilor.tuantkb.domain.ShiftSplitGroup
import com.evvilor.tuantkb.domain.SubjectClassRule
import com.evvilor.tuantkb.domain.SubjectConsecutiveRule
import com.evvilor.tuantkb.domain.SubjectGroup
import com.evvilor.tuantkb.domain.SubjectGroupRule
import com.evvilor.tuantkb.domain.SubjectSessionRule
import com.evvilor.tuantkb.domain.SubjectUnavailableSlot
import com.evvilor.tuantkb.domain.TeacherLoadRule
import com.evvilor.tuantkb.domain.TeacherUnavailableSlot

/**
 * Visible only inside this module; shiftSplitEnabled is the one non-list field, and nothing here
 * ties it to whether shiftSplitGroups is empty.
 */
internal data class ConstraintSnapshot(
    val teacherUnavailableSlots: List<TeacherUnavailableSlot>,
    val classUnavailableSlots: List<ClassUnavailableSlot>,
    val roomUnavailableSlots: List<RoomUnavailableSlot>,
    val subjectSessionRules: List<SubjectSessionRule>,
    val shiftSplitEnabled: Boolean,
    val shiftSplitGroups: List<ShiftSplitGroup>,
    val subjectClassRules: List<SubjectClassRule>,
    val subjectConsecutiveRules: List<SubjectConsecutiveRule>,
    val subjectUnavailableSlots: List<SubjectUnavailableSlot>,
    val teacherLoadRules: List<TeacherLoadRule>,
    val subjectGroups: List<SubjectGroup>,
    val subjectGroupRules: List<SubjectGroupRule>,
    val combinedLessonGroups: List<CombinedLessonGroup>
)
