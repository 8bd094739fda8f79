/*
 * Checks a school project's campus setup and collects every problem found as validation issues,
 * without stopping at the first. One pass checks campus ids and names, then class grades and
 * campuses, rooms and assignments, travel rules, combined lesson groups, teachers working at
 * several campuses, and finally fixed placements. A teacher at more than one campus is reported as
 * info; all other findings are errors.
 */
package com.evvilor.tuantkb.validation

import com.evvilor.tuantkb.domain.IssueSeverity
import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.ValidationIssue
import com.evvilor.tuantkb.domain.campusName
import com.evvilor.tuantkb.domain.campusOf
import com.evvilor.tuantkb.domain.campusPlacementErrors
import com.evvilor.tuantkb.domain.roomCampusAllowed
import com.evvilor.tuantkb.domain.timetableName
import com.evvilor.tuantkb.domain.teacherCampuses
import com.evvilor.tuantkb.domain.teacherExactKey
import com.evvilor.tuantkb.domain.travelRule

object CampusValidator {
    fun validate(p: SchoolProject): List<ValidationIssue> {
        val issues = mutableListOf<ValidationIssue>()
        val ids = p.campuses.map { it.id }.toSet()
        // Duplicate ids shrink the set below the list size, so the size comparison catches them;
        // an empty campus list is also an error.
        if (ids.isEmpty() || ids.size != p.campuses.size || p.campuses.any { it.id.isBlank() || it.name.isBlank() }) {
            issues += ValidationIssue("Cơ sở / cấp học", "Danh sách cơ sở trống hoặc có mã trùng / tên trống.", IssueSeverity.ERROR)
        }
        // Names are compared by their teacherExactKey form, so two names that map to the same key
        // count as duplicates.
        val names = p.campuses.map { teacherExactKey(it.name) }
        if (names.distinct().size != p.campuses.size) issues += ValidationIssue("Cơ sở / cấp học", "Tên cơ sở bị trùng.", IssueSeverity.ERROR)
        p.classes.forEach { sc ->
            if (sc.grade !in p.school.schoolType.grades) issues += ValidationIssue("Cơ sở / cấp học", "Lớp ${sc.code}: khối ${sc.grade} không thuộc ${p.school.schoolType.label}.", IssueSeverity.ERROR)
            if (sc.campusId !in ids) issues += ValidationIssue("Cơ sở / cấp học", "Lớp ${sc.code} chưa xác định cơ sở.", IssueSeverity.ERROR)
        }
        p.rooms.filterNot { it.campusId in ids }.forEach { issues += ValidationIssue("Cơ sở / cấp học", "Phòng chức năng ${it.code} chưa xác định cơ sở.", IssueSeverity.ERROR) }
        // Each assignment rejected by roomCampusAllowed is reported with the code of its class,
        // looked up by class id.
        p.assignments.filterNot { p.roomCampusAllowed(it) }.forEach { a -> val sc = p.classes.firstOrNull { it.id == a.classId }; issues += ValidationIssue("Cơ sở / cấp học", "PCGD lớp ${sc?.code}: phòng chức năng khác cơ sở.", IssueSeverity.ERROR) }
        // A rule is invalid if either campus is unknown, both ends are the same campus, or
        // freePeriods falls outside 0 to 10 inclusive.
        p.campusTravelRules.forEach { r ->
            if (r.fromCampusId !in ids || r.toCampusId !in ids || r.fromCampusId == r.toCampusId || r.freePeriods !in 0..10) issues += ValidationIssue("Cơ sở / cấp học", "Quy tắc di chuyển không hợp lệ.", IssueSeverity.ERROR)
        }
        // Rules are keyed by the unordered campus pair, so A→B and B→A count as duplicates
        if (p.campusTravelRules.groupBy { setOf(it.fromCampusId, it.toCampusId) }.any { it.value.size > 1 }) {
            issues += ValidationIssue("Cơ sở / cấp học", "Có nhiều quy tắc cho cùng một cặp cơ sở.", IssueSeverity.ERROR)
        }
        p.combinedLessonGroups.forEach { g ->
            val cs = p.assignments.filter { it.id in g.assignmentIds }.mapNotNull { p.campusOf(it) }.toSet()
            if (cs.size > 1) issues += ValidationIssue("Cơ sở / cấp học", "Môn ghép ${g.name} có lớp ở nhiều cơ sở. Phiên bản này chỉ cho ghép cùng cơ sở.", IssueSeverity.ERROR)
        }
        // Only runs when the school has multiple campuses, and only for teachers linked to more
        // than one.
        if (p.school.multipleCampuses) p.teacherCampuses().filterValues { it.size > 1 }.forEach { (tid, sites) ->
            val t = p.teachers.first { it.id == tid }
            issues += ValidationIssue("GV dạy nhiều cơ sở", "${t.timetableName}: ${sites.joinToString { p.campusName(it) }}", IssueSeverity.INFO)
            // The j < i loop visits each unordered pair once; for sorted sites A, B, C it checks
            // B–A, C–A and C–B.
            sites.toList().sorted().indices.forEach { i ->
                for (j in 0 until i) {
                    val list = sites.toList().sorted()
                    if (p.travelRule(list[i], list[j]) == null) issues += ValidationIssue("Cơ sở / cấp học", "${t.timetableName}: chưa thiết lập di chuyển ${p.campusName(list[i])} ↔ ${p.campusName(list[j])}.", IssueSeverity.ERROR)
                }
            }
        }
        // Fixed placements are rebuilt as LessonPlacement values so campusPlacementErrors can
        // check them, and each returned message becomes an error.
        p.campusPlacementErrors(p.fixedPlacements.map { LessonPlacement(assignmentId = it.assignmentId, dayOfWeek = it.dayOfWeek, session = it.session, period = it.period) }).forEach { issues += ValidationIssue("Cơ sở / cấp học", it, IssueSeverity.ERROR) }
        return issues
    }
}
