/*
 * Edits the project's timetable constraints and lists the ones already applied. RequirementsScreen
 * holds two pieces of state: the chosen ConstraintKind and the selected target id. The left column
 * sets the kind, the middle pane sets the target, and ConstraintEditor dispatches on both to one
 * editor. Each editor reads controller.project, keeps its unsaved drafts in remembered state keyed
 * so they reset when their inputs change, and writes back only through controller methods. The
 * right panel flattens every constraint in the project into keyed rows for selection, deletion,
 * undo, redo and clearing all.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.FixedLessonPlacement
import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.ShiftSplitGroup
import com.evvilor.tuantkb.domain.Subject
import com.evvilor.tuantkb.domain.SubjectClassRule
import com.evvilor.tuantkb.domain.SubjectGroup
import com.evvilor.tuantkb.domain.SubjectGroupRule
import com.evvilor.tuantkb.domain.SubjectSessionMode
import com.evvilor.tuantkb.domain.SubjectSessionRule
import com.evvilor.tuantkb.domain.Teacher
import com.evvilor.tuantkb.domain.TeacherLoadRule
import com.evvilor.tuantkb.domain.campusName
import com.evvilor.tuantkb.domain.newId
import com.evvilor.tuantkb.domain.subjectClassRule
import com.evvilor.tuantkb.domain.subjectGroupRule
import com.evvilor.tuantkb.domain.teacherLoadRule
import com.evvilor.tuantkb.domain.timetableName
import com.evvilor.tuantkb.solver.TeacherFeasibilityAnalyzer
import com.evvilor.tuantkb.ui.components.ScrollableColumn

/** A fixed lesson with the placement that carries it in the timetable, if any. */
internal data class FixedConstraintPair(val fixed: FixedLessonPlacement, val placement: LessonPlacement?)

/**
 * A grid cell as (day of week, session, period). AvailabilityGrid uses it, and ConstraintEditor
 * builds the same triple from stored unavailable slots, so set membership matches by value.
 */
private typealias Slot = Triple<Int, Session, Int>

/** Bước 3: chọn loại ràng buộc, đối tượng và sửa; bên phải là danh sách ràng buộc đã áp dụng. */
@Composable
internal fun RequirementsScreen(controller: AppController) {
    /**
     * Read once per composition and passed to the panes; the editors read controller.project again
     * themselves.
     */
    val project = controller.project
    /**
     * Remembered without keys, so the chosen kind survives recompositions for as long as the
     * screen stays composed.
     */
    var kind by remember { mutableStateOf(ConstraintKind.TEACHER_UNAVAILABLE) }
    /**
     * Null means nothing is picked yet. In that case ConstraintEditor shows a prompt instead of an
     * editor, for every kind except CLASS_SHIFT_SPLIT.
     */
    var targetId by remember { mutableStateOf<String?>(null) }
    /**
     * These three kinds are edited per class, so the middle pane lists classes for them whatever
     * target the kind declares. Their editors receive a class id as targetId.
     */
    val byClass = kind in setOf(ConstraintKind.SUBJECT_SESSION, ConstraintKind.SUBJECT_MAX_PERIODS, ConstraintKind.CLASS_FIXED)
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Kinds are grouped under a heading for each ConstraintTarget, in enum declaration order.
        LazyColumn(Modifier.width(200.dp).fillMaxHeight().background(MaterialTheme.colorScheme.surface)) {
            ConstraintTarget.entries.forEach { target ->
                item { Text(target.title, Modifier.padding(8.dp), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary) }
                ConstraintKind.entries.filter { it.target == target }.forEach { item ->
                    item {
                        // The selected kind gets a 12% primary tint. Clicking another kind also
                        // clears targetId, because an id taken from one target list need not exist
                        // in the next.
                        Column(
                            Modifier.fillMaxWidth().background(if (item == kind) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
                                .clickable { kind = item; targetId = null }.padding(horizontal = 12.dp, vertical = 4.dp)
                        ) {
                            Text(item.title)
                            Text(item.subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
                        }
                    }
                }
            }
        }
        // Teacher kinds get their own pane, which adds feasibility warnings. Every other target
        // goes through the generic entity list.
        Box(Modifier.width(160.dp).fillMaxHeight().background(MaterialTheme.colorScheme.surface)) {
            if (kind.target == ConstraintTarget.TEACHER) {
                TeacherPane(project, kind, targetId) { targetId = it }
            } else {
                // Only the entry's id is kept. For the trailing "new group" entry, that id matches
                // no subject group, so SubjectGroupEditor opens empty and saves under a newId().
                EntityListPane(targetEntries(project, kind, byClass), targetId) { targetId = it.id }
            }
        }
        // Takes all width the three fixed-width panels leave free, through weight(1f).
        ScrollableColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(kind.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(kind.subtitle, color = MaterialTheme.colorScheme.secondary)
            ConstraintEditor(controller, kind, targetId)
        }
        AppliedConstraintsPanel(controller, Modifier.width(250.dp).fillMaxHeight())
    }
}

/**
 * The branch order matters. byClass is tested first, so the per-class subject kinds list classes
 * rather than subjects. Each entry's configured flag decides whether EntityListPane puts it in the
 * upper, bold group.
 */
private fun targetEntries(project: SchoolProject, kind: ConstraintKind, byClass: Boolean): List<EntityListEntry> = when {
    byClass || kind.target == ConstraintTarget.CLASS -> project.classes.map { c ->
        val configured = when (kind) {
            // A class counts as configured for CLASS_UNAVAILABLE when it has at least one
            // unavailable slot. For shift split, it counts when any group lists it.
            ConstraintKind.CLASS_UNAVAILABLE -> project.classUnavailableSlots.any { it.classId == c.id }
            ConstraintKind.CLASS_SHIFT_SPLIT -> project.shiftSplitGroups.any { c.id in it.classIds }
            // For CLASS_FIXED, a class counts when some fixed placement's assignment belongs to
            // it. The fallback branch marks a class as soon as any subject-class rule exists for
            // it, whichever field that rule sets.
            ConstraintKind.CLASS_FIXED -> project.fixedPlacements.any { f -> project.assignments.any { it.id == f.assignmentId && it.classId == c.id } }
            else -> project.subjectClassRules.any { it.classId == c.id }
        }
        EntityListEntry(c.id, c.code, configured)
    }
    // Subjects: SUBJECT_ALTERNATE_DAYS needs a class rule with alternateDays set. The fallback
    // branch marks a subject whose assignment appears in any combined lesson group.
    kind.target == ConstraintTarget.SUBJECT -> project.subjects.map { s ->
        val configured = when (kind) {
            ConstraintKind.SUBJECT_BLOCK -> project.subjectConsecutiveRules.any { it.subjectId == s.id }
            ConstraintKind.SUBJECT_ALTERNATE_DAYS -> project.subjectClassRules.any { it.subjectId == s.id && it.alternateDays }
            ConstraintKind.SUBJECT_UNAVAILABLE -> project.subjectUnavailableSlots.any { it.subjectId == s.id }
            else -> project.combinedLessonGroups.any { g -> project.assignments.any { it.id in g.assignmentIds && it.subjectId == s.id } }
        }
        EntityListEntry(s.id, s.code, configured)
    }
    // A room counts as configured when it has unavailable slots. Any other target lists every
    // subject group as configured, followed by one unconfigured add entry.
    kind.target == ConstraintTarget.ROOM -> project.rooms.map { r -> EntityListEntry(r.id, r.code, project.roomUnavailableSlots.any { it.roomId == r.id }) }
    else -> project.subjectGroups.map { EntityListEntry(it.id, it.name, true) } + EntityListEntry("", "+ Nhóm mới", false, "+")
}

/** Configured entries first, then the rest; arrows step through both. */
@Composable
private fun EntityListPane(entries: List<EntityListEntry>, selectedId: String?, onSelect: (EntityListEntry) -> Unit) {
    // filter keeps the incoming order within each group. The concatenation gives the exact
    // top-to-bottom order that is shown, which arrow-key stepping follows across both groups.
    val configured = entries.filter { it.configured }
    val others = entries.filterNot { it.configured }
    val keyboardEntries = configured + others
    LazyColumn(Modifier.fillMaxSize()) {
        // Both item blocks receive the same keyboardEntries list, so stepping from the last
        // configured entry lands on the first of the others.
        items(configured.size, EntityListPaneKeyAt({ (it as EntityListEntry).id }, configured), EntityListPaneContentTypeAt(EntityListPaneNullKey, configured)) { index ->
            EntityListPaneItemContent(configured, selectedId, keyboardEntries, onSelect)(this, index)
        }
        items(others.size, EntityListPaneSecondKeyAt({ (it as EntityListEntry).id }, others), EntityListPaneSecondContentTypeAt(EntityListPaneNullKey, others)) { index ->
            EntityListPaneSecondItemContent(others, selectedId, keyboardEntries, onSelect)(this, index)
        }
    }
}

/**
 * Handles key events in the preview phase, before children see them. Only KeyDown counts, so one
 * press steps once. Up gives −1 and Down gives +1, and both are consumed. Every other key returns
 * false and continues to normal handling, such as clickable's activation.
 */
@Composable
internal fun EntityListRow(entry: EntityListEntry, selected: Boolean, onStep: (Int) -> Unit, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
            .onPreviewKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) false
                else when (e.key) { Key.DirectionUp -> { onStep(-1); true }; Key.DirectionDown -> { onStep(1); true }; else -> false }
            }
            .clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A warning overrides the configured colour inside Marker.
        Marker(entry.marker, entry.configured, entry.warning)
        // Configured entries are bold, matching the upper group of the list.
        Text(entry.title, Modifier.padding(start = 8.dp), fontWeight = if (entry.configured) FontWeight.Bold else FontWeight.Normal)
    }
}

/**
 * The background colour is chosen in priority order: error for a warning, then primary for
 * configured, then outlineVariant. Text is white on the two coloured states and black on the
 * neutral one.
 */
@Composable
private fun Marker(text: String, configured: Boolean, warning: Boolean) {
    Box(
        Modifier.size(26.dp).background(
            when {
                warning -> MaterialTheme.colorScheme.error
                configured -> MaterialTheme.colorScheme.primary
                else -> MaterialTheme.colorScheme.outlineVariant
            },
            MaterialTheme.shapes.small,
        ),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = if (configured || warning) Color.White else Color.Black, style = MaterialTheme.typography.labelSmall) }
}

@Composable
private fun TeacherPane(project: SchoolProject, kind: ConstraintKind, selectedId: String?, onSelect: (String) -> Unit) {
    // Whether a teacher is configured depends on the current kind, so the split changes whenever
    // the left column changes.
    val configured = project.teachers.filter { teacher -> teacherConfigured(project, kind, teacher) }
    // Subtracting a set removes every configured teacher and keeps the remaining teachers in
    // project order.
    val others = project.teachers - configured.toSet()
    // Recomputed only when the project instance changes, not when the kind changes. It flags
    // teachers whose analysis is not strictly feasible or is saturated, over every teacher.
    val warnings = remember(project) { TeacherFeasibilityAnalyzer.analyzeAll(project).filter { !it.strictFeasible || it.isSaturated }.map { it.teacherId }.toSet() }
    val select: (Teacher) -> Unit = { onSelect(it.id) }
    // Keys are handled once at list level, not per row. The handler receives the displayed order
    // (configured first) and the current selection.
    LazyColumn(Modifier.fillMaxSize().onPreviewKeyEvent(TeacherKeyboardHandler(configured + others, onSelect, selectedId))) {
        // Flagged and unflagged rows share the same selection callback and warning set. Only the
        // group they are drawn from differs.
        items(configured.size, TeacherItemsKey(TeacherIdGetter, configured), TeacherItemsContentType(TeacherItemsDefaultKey, configured)) { index ->
            TeacherItemFlagged(configured, selectedId, warnings, select)(this, index)
        }
        items(others.size, TeacherItemsKey(TeacherIdGetter, others), TeacherItemsContentType(TeacherItemsDefaultKey, others)) { index ->
            TeacherItemUnflagged(others, selectedId, warnings, select)(this, index)
        }
    }
}

/**
 * Each numeric limit counts as configured when it is non-null, and each boolean when it is true.
 * The fallback branch returns compact, which covers TEACHER_CONCENTRATED and any teacher kind not
 * named above.
 */
private fun teacherConfigured(project: SchoolProject, kind: ConstraintKind, teacher: Teacher): Boolean {
    // The teacher's load rule is looked up once and shared by every branch below.
    val rule = project.teacherLoadRule(teacher.id)
    return when (kind) {
        ConstraintKind.TEACHER_UNAVAILABLE -> project.teacherUnavailableSlots.any { it.teacherId == teacher.id }
        ConstraintKind.TEACHER_MAX_PERIODS -> rule.maxPeriodsPerSession != null
        ConstraintKind.TEACHER_MAX_DAYS -> rule.maxTeachingDaysPerWeek != null
        ConstraintKind.TEACHER_MAX_SESSIONS -> rule.maxSessionsPerWeek != null
        ConstraintKind.TEACHER_MORNING_LIMIT -> rule.maxMorningSessionsPerWeek != null
        ConstraintKind.TEACHER_AFTERNOON_LIMIT -> rule.maxAfternoonSessionsPerWeek != null
        ConstraintKind.TEACHER_ONE_SESSION_DAY -> rule.oneSessionPerDay
        else -> rule.compact
    }
}

/** flag marks a teacher who already has this constraint; warning one the feasibility check doubts. */
@Composable
internal fun TeacherListRow(teacher: Teacher, selected: Boolean, flag: Boolean, warning: Boolean, onClick: () -> Unit) {
    // Unlike EntityListRow, there is no key handler here; TeacherPane's list does the arrow
    // navigation.
    Row(
        Modifier.fillMaxWidth().background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label becomes "!" when the feasibility check doubts the teacher. Marker then paints
        // it in the error colour even if flag is false.
        Marker(if (warning) "!" else "GV", flag, warning)
        Column(Modifier.padding(start = 8.dp)) {
            Text(teacher.timetableName, fontWeight = if (flag) FontWeight.Bold else FontWeight.Normal)
            Text(teacher.fullName, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
        }
    }
}

/** Selects the teacher delta places away in the pane's order; the first press picks the first one. */
internal fun moveTeacher(keyboardTeachers: List<Teacher>, onSelectTeacher: (String) -> Unit, selectedTeacherId: String?, delta: Int): Boolean =
    moveEntity(keyboardTeachers.map { it.id }, selectedTeacherId, onSelectTeacher, delta)

/**
 * Dispatches on kind to the matching editor. The targetId is a teacher, class, room, subject or
 * subject-group id depending on the kind, and is unused for shift splits.
 */
@Composable
private fun ColumnScope.ConstraintEditor(controller: AppController, kind: ConstraintKind, targetId: String?) {
    val project = controller.project
    // Shift-split groups are project-wide, so that kind needs no target. Every other kind stops
    // here with a prompt until a target is picked.
    if (targetId == null && kind != ConstraintKind.CLASS_SHIFT_SPLIT) {
        Text("Chọn một đối tượng ở danh sách bên trái.")
        return
    }
    // An empty fallback only ever reaches CLASS_SHIFT_SPLIT, whose editor ignores it.
    val id = targetId.orEmpty()
    when (kind) {
        // Required periods are the sum of periodsPerWeek over assignments that list this teacher.
        // For example, assignments of 4 and 3 give 7. Each grid click replaces the teacher's whole
        // slot set through the controller.
        ConstraintKind.TEACHER_UNAVAILABLE -> AvailabilityGrid(
            project, project.assignments.filter { id in it.teacherIds }.sumOf { it.periodsPerWeek },
            project.teacherUnavailableSlots.filter { it.teacherId == id }.map { Triple(it.dayOfWeek, it.session, it.period) }.toSet(),
        ) { controller.replaceTeacherUnavailable(id, it) }
        // Same scheme for a class: required periods are the sum over the class's own assignments.
        ConstraintKind.CLASS_UNAVAILABLE -> {
            AvailabilityGrid(
                project, project.assignments.filter { it.classId == id }.sumOf { it.periodsPerWeek },
                project.classUnavailableSlots.filter { it.classId == id }.map { Triple(it.dayOfWeek, it.session, it.period) }.toSet(),
            ) { controller.replaceClassUnavailable(id, it) }
            // Copies this class's unavailable slots to every other class; the class's own id is
            // removed from the target set.
            OutlinedButton(onClick = { controller.copyClassUnavailable(id, project.classes.map { it.id }.toSet() - id) }) { Text("Sao chép sang mọi lớp khác") }
        }
        // For a room, demand is the sum over assignments placed in that room.
        ConstraintKind.ROOM_UNAVAILABLE -> AvailabilityGrid(
            project, project.assignments.filter { it.roomId == id }.sumOf { it.periodsPerWeek },
            project.roomUnavailableSlots.filter { it.roomId == id }.map { Triple(it.dayOfWeek, it.session, it.period) }.toSet(),
        ) { controller.replaceRoomUnavailable(id, it) }
        ConstraintKind.SUBJECT_UNAVAILABLE -> {
            // Keyed on the subject id, so switching subject resets the choice to null, meaning all
            // classes.
            var classId by remember(id) { mutableStateOf<String?>(null) }
            SubjectClassChips(project, id, classId) { classId = it }
            // Demand is the largest single matching assignment, not a sum. Assignments of 3 and 5
            // periods give 5, and no assignment gives 0. Stored slots are filtered on an exact
            // classId match, so the all-classes view shows only slots saved with a null class.
            AvailabilityGrid(
                project, project.assignments.filter { it.subjectId == id && (classId == null || it.classId == classId) }.maxOfOrNull { it.periodsPerWeek } ?: 0,
                project.subjectUnavailableSlots.filter { it.subjectId == id && it.classId == classId }.map { Triple(it.dayOfWeek, it.session, it.period) }.toSet(),
            ) { controller.replaceSubjectUnavailable(id, classId, it) }
        }
        // The checkbox writes to the controller at once; there is no separate save step for these
        // two boolean rules.
        ConstraintKind.TEACHER_ONE_SESSION_DAY, ConstraintKind.TEACHER_CONCENTRATED -> {
            val rule = project.teacherLoadRule(id)
            val on = if (kind == ConstraintKind.TEACHER_ONE_SESSION_DAY) rule.oneSessionPerDay else rule.compact
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Copies the rule read at this composition and changes only the field for the
                // current kind.
                Checkbox(on, { checked -> controller.updateTeacherLoadRule(if (kind == ConstraintKind.TEACHER_ONE_SESSION_DAY) rule.copy(oneSessionPerDay = checked) else rule.copy(compact = checked)) })
                Text(kind.title)
            }
        }
        // Every numeric teacher limit shares one editor, which maps the kind to a single rule
        // field.
        ConstraintKind.TEACHER_MAX_PERIODS, ConstraintKind.TEACHER_MAX_DAYS, ConstraintKind.TEACHER_MAX_SESSIONS,
        ConstraintKind.TEACHER_MORNING_LIMIT, ConstraintKind.TEACHER_AFTERNOON_LIMIT -> TeacherLimitEditor(controller, kind, project.teacherLoadRule(id))
        // Here id is a class id, because byClass makes the middle pane list classes for this kind
        // and the next.
        ConstraintKind.SUBJECT_SESSION -> SubjectSessionEditor(controller, id)
        ConstraintKind.SUBJECT_MAX_PERIODS -> SubjectLimitEditor(controller, id)
        ConstraintKind.SUBJECT_BLOCK -> SubjectBlockEditor(controller, id)
        // One checkbox per class that has an assignment of this subject. Each toggle saves a copy
        // of that class's rule with only alternateDays changed.
        ConstraintKind.SUBJECT_ALTERNATE_DAYS -> classesWithSubject(project, id).forEach { c ->
            val rule = project.subjectClassRule(id, c.id)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(rule.alternateDays, { controller.updateSubjectClassRule(rule.copy(alternateDays = it)) })
                Text("Lớp ${c.code} học cách ngày")
            }
        }
        ConstraintKind.SUBJECT_COMBINED -> CombinedEditor(controller, id)
        // Collects fixed placements whose assignment belongs to this class. Each is paired with
        // the placement having the same assignment, day, session and period, or with null when
        // none matches.
        ConstraintKind.CLASS_FIXED -> {
            val pairs = project.fixedPlacements.filter { f -> project.assignments.any { it.id == f.assignmentId && it.classId == id } }.map { f ->
                FixedConstraintPair(f, project.placements.firstOrNull { it.assignmentId == f.assignmentId && it.dayOfWeek == f.dayOfWeek && it.session == f.session && it.period == f.period })
            }
            // The hint sits above an empty list. The LazyColumn is still composed, with zero
            // items.
            if (pairs.isEmpty()) Text("Lớp chưa có tiết khóa. Khóa tiết bằng Ctrl+click ở bước 4.")
            LazyColumn(Modifier.height(300.dp)) {
                items(pairs.size, FixedConstraintEditorKeyAt({ (it as FixedConstraintPair).fixed.id }, pairs), FixedConstraintEditorContentTypeAt(FixedConstraintEditorNullKey, pairs)) { index ->
                    val (fixed, placement) = pairs[index]
                    // Resolves the subject code through the assignment; it is null when either
                    // lookup fails.
                    val subject = project.assignments.firstOrNull { it.id == fixed.assignmentId }?.let { a -> project.subjects.firstOrNull { it.id == a.subjectId }?.code }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("$subject · Thứ ${fixed.dayOfWeek}, tiết ${fixed.period} (${if (fixed.session == Session.MORNING) "sáng" else "chiều"})", Modifier.weight(1f))
                        // Unlocking needs a matching placement, because it toggles that
                        // placement's fixed flag. A fixed entry without one shows no button.
                        if (placement != null) TextButton(onClick = { controller.togglePlacementFixed(placement.id) }) { Text("Mở khóa") }
                    }
                }
            }
        }
        ConstraintKind.CLASS_SHIFT_SPLIT -> ShiftSplitEditor(controller)
        ConstraintKind.SUBJECT_GROUP_LIMITS -> SubjectGroupEditor(controller, id)
    }
}

/** Day × session × period grid; a click makes the slot unavailable or free again at once. */
@Composable
private fun AvailabilityGrid(project: SchoolProject, requiredPeriods: Int, unavailable: Set<Slot>, onChange: (Set<Slot>) -> Unit) {
    val schedule = project.schedule
    // Without an afternoon session, only morning rows are drawn and the afternoon period count is
    // ignored.
    val sessions = if (schedule.hasAfternoonSession) Session.entries else listOf(Session.MORNING)
    val capacity = AvailabilityCapacity(requiredPeriods, schedule.teachingDays.size * (schedule.morningPeriods + if (schedule.hasAfternoonSession) schedule.afternoonPeriods else 0), selectedUnavailable = unavailable)
    Text(
        "Cần $requiredPeriods tiết; còn ${capacity.availableSlots} ô trống." + if (capacity.isExceeded) " Thiếu ${capacity.exceededBy} ô!" else "",
        color = if (capacity.isExceeded) MaterialTheme.colorScheme.error else Color.Unspecified,
    )
    Row {
        Text("", Modifier.width(64.dp))
        // Day 8 gets its own label; every other day shows "T" followed by its number.
        schedule.teachingDays.forEach { Text(if (it == 8) "CN" else "T$it", Modifier.width(48.dp), fontWeight = FontWeight.Bold) }
    }
    sessions.forEach { session ->
        (1..if (session == Session.MORNING) schedule.morningPeriods else schedule.afternoonPeriods).forEach { period ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${if (session == Session.MORNING) "Sáng" else "Chiều"} $period", Modifier.width(64.dp))
                schedule.teachingDays.forEach { day ->
                    val slot = Triple(day, session, period)
                    val off = slot in unavailable
                    Box(
                        Modifier.width(48.dp).height(28.dp).padding(2.dp).testTag("slot-$day-${session.name}-$period")
                            .background(if (off) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))
                            .clickable { onChange(if (off) unavailable - slot else unavailable + slot) },
                        contentAlignment = Alignment.Center,
                    ) { Text(if (off) "Nghỉ" else "", color = Color.White, style = MaterialTheme.typography.labelSmall) }
                }
            }
        }
    }
}

@Composable
private fun TeacherLimitEditor(controller: AppController, kind: ConstraintKind, rule: TeacherLoadRule) {
    // The fallback maps every remaining kind to MAX_AFTERNOON; ConstraintEditor only sends the
    // five limit kinds here.
    val field = when (kind) {
        ConstraintKind.TEACHER_MAX_PERIODS -> TeacherNumberField.MAX_PERIODS
        ConstraintKind.TEACHER_MAX_DAYS -> TeacherNumberField.MAX_DAYS
        ConstraintKind.TEACHER_MAX_SESSIONS -> TeacherNumberField.MAX_SESSIONS
        ConstraintKind.TEACHER_MORNING_LIMIT -> TeacherNumberField.MAX_MORNING
        else -> TeacherNumberField.MAX_AFTERNOON
    }
    val current = when (field) {
        TeacherNumberField.MAX_PERIODS -> rule.maxPeriodsPerSession
        TeacherNumberField.MAX_DAYS -> rule.maxTeachingDaysPerWeek
        TeacherNumberField.MAX_SESSIONS -> rule.maxSessionsPerWeek
        TeacherNumberField.MAX_MORNING -> rule.maxMorningSessionsPerWeek
        TeacherNumberField.MAX_AFTERNOON -> rule.maxAfternoonSessionsPerWeek
    }
    // The draft text resets whenever the stored rule or the edited field changes, for example
    // after a save or when another teacher is selected.
    var text by remember(rule, field) { mutableStateOf(current?.toString().orEmpty()) }
    val save = { value: Int? ->
        controller.updateTeacherLoadRule(
            when (field) {
                TeacherNumberField.MAX_PERIODS -> rule.copy(maxPeriodsPerSession = value)
                TeacherNumberField.MAX_DAYS -> rule.copy(maxTeachingDaysPerWeek = value)
                TeacherNumberField.MAX_SESSIONS -> rule.copy(maxSessionsPerWeek = value)
                TeacherNumberField.MAX_MORNING -> rule.copy(maxMorningSessionsPerWeek = value)
                TeacherNumberField.MAX_AFTERNOON -> rule.copy(maxAfternoonSessionsPerWeek = value)
            }
        )
    }
    // Typing only edits the draft. Nothing reaches the controller until one of the buttons below
    // is pressed.
    OutlinedTextField(text, { text = it }, label = { Text(field.label) }, supportingText = { Text(field.help) })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Blank or non-numeric text parses to null, which clears the limit exactly as the second
        // button does.
        Button(onClick = { save(text.trim().toIntOrNull()) }) { Text("Lưu giới hạn") }
        TextButton(onClick = { save(null) }) { Text("Bỏ giới hạn") }
    }
}

@Composable
private fun SubjectSessionEditor(controller: AppController, classId: String) {
    val project = controller.project
    // Only subjects that have an assignment in this class get a row.
    val subjects = project.subjects.filter { s -> project.assignments.any { it.subjectId == s.id && it.classId == classId } }
    // Remembered once and overwritten on every composition, so the row content built below always
    // reads the current class id.
    val classIdState = remember { mutableStateOf(classId) }.also { it.value = classId }
    // Drafts are rebuilt from stored rules when the project or class changes. A rule with no
    // session mode starts with both boxes ticked. MORNING_ONLY clears afternoon, AFTERNOON_ONLY
    // clears morning, and afternoon is also cleared when the schedule has no afternoon session.
    val editsState = remember(project, classId) {
        mutableStateOf(subjects.associate { s ->
            val rule = project.subjectClassRule(s.id, classId)
            val mode = rule.sessionMode
            s.id to SubjectSessionGridState(mode != SubjectSessionMode.AFTERNOON_ONLY, mode != SubjectSessionMode.MORNING_ONLY && project.schedule.hasAfternoonSession, rule.oneSessionPerDay)
        })
    }
    // Header weights (0.3, 1, 0.6, 0.6, 0.8) match the cell weights in SessionTableRow, so the
    // columns line up.
    Row { listOf("#" to 0.3f, "Môn" to 1f, "Sáng" to 0.6f, "Chiều" to 0.6f, "1 ca/ngày" to 0.8f).forEach { (t, w) -> Cell(t, w, true) } }
    LazyColumn(Modifier.height(300.dp)) {
        items(subjects.size) { index -> SubjectSessionItemContent(subjects, project, editsState, classIdState)(this, index) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The mode comes from the two boxes. Both ticked gives BOTH and morning alone gives
        // MORNING_ONLY. Every other case, including neither box ticked, gives AFTERNOON_ONLY.
        Button(onClick = {
            controller.updateSubjectClassRules(
                editsState.value.map { (subjectId, state) ->
                    val mode = when { state.morning && state.afternoon -> SubjectSessionMode.BOTH; state.morning -> SubjectSessionMode.MORNING_ONLY; else -> SubjectSessionMode.AFTERNOON_ONLY }
                    // Copies the stored rule, so its period limits and alternateDays survive the
                    // save; only the session fields change.
                    project.subjectClassRule(subjectId, classId).copy(sessionMode = mode, oneSessionPerDay = state.oneSessionPerDay)
                },
                "Đã lưu buổi học theo lớp. Cần xếp lại TKB để áp dụng.",
            )
        }) { Text("Lưu cho lớp này") }
        // Saves a subject-level rule for each subject with one controller call each. It carries
        // the mode only, not the one-session-per-day box.
        OutlinedButton(onClick = {
            editsState.value.forEach { (subjectId, state) ->
                val mode = when { state.morning && state.afternoon -> SubjectSessionMode.BOTH; state.morning -> SubjectSessionMode.MORNING_ONLY; else -> SubjectSessionMode.AFTERNOON_ONLY }
                controller.updateSubjectSessionRule(SubjectSessionRule(subjectId, mode))
            }
        }) { Text("Áp dụng cho mọi lớp") }
        TextButton(onClick = controller::setAllSubjectsMorningOnly) { Text("Mọi môn học buổi sáng") }
    }
}

/**
 * The afternoon box is also disabled when the schedule has no afternoon session. The enabled flag
 * disables all three boxes together.
 */
@Composable
internal fun SessionTableRow(
    rowNumber: Int,
    subject: Subject,
    state: SubjectSessionGridState,
    enabled: Boolean,
    hasAfternoonSession: Boolean,
    onMorningChange: (Boolean) -> Unit,
    onAfternoonChange: (Boolean) -> Unit,
    onFullDayChange: (Boolean) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Cell(rowNumber.toString(), 0.3f, false)
        Cell("${subject.code} – ${subject.name}", 1f, false)
        Box(Modifier.weight(0.6f)) { Checkbox(state.morning, onMorningChange, enabled = enabled) }
        Box(Modifier.weight(0.6f)) { Checkbox(state.afternoon, onAfternoonChange, enabled = enabled && hasAfternoonSession) }
        Box(Modifier.weight(0.8f)) { Checkbox(state.oneSessionPerDay, onFullDayChange, enabled = enabled) }
    }
}

@Composable
private fun SubjectLimitEditor(controller: AppController, classId: String) {
    val project = controller.project
    val subjects = project.subjects.filter { s -> project.assignments.any { it.subjectId == s.id && it.classId == classId } }
    // Drafts hold raw text, one entry per subject, and are rebuilt from stored rules when the
    // project or class changes.
    var edits by remember(project, classId) {
        mutableStateOf(subjects.associate { s ->
            val rule = project.subjectClassRule(s.id, classId)
            s.id to SubjectLimitGridState(rule.maxPeriodsPerSession?.toString().orEmpty(), rule.maxMorningPeriodsPerWeek?.toString().orEmpty(), rule.maxAfternoonPeriodsPerWeek?.toString().orEmpty())
        })
    }
    Row { listOf("Môn" to 1f, "Tối đa/buổi" to 0.8f, "Sáng/tuần" to 0.8f, "Chiều/tuần" to 0.8f).forEach { (t, w) -> Cell(t, w, true) } }
    subjects.forEach { s ->
        val state = edits.getValue(s.id)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Cell(s.code, 1f, false)
            // Each keystroke replaces one subject's entry with a copy holding the new text. The
            // other two fields of that subject are kept.
            OutlinedTextField(state.maxPerSession, { edits = edits + (s.id to state.copy(maxPerSession = it)) }, Modifier.weight(0.8f).padding(2.dp), singleLine = true)
            OutlinedTextField(state.maxMorningPerWeek, { edits = edits + (s.id to state.copy(maxMorningPerWeek = it)) }, Modifier.weight(0.8f).padding(2.dp), singleLine = true)
            OutlinedTextField(state.maxAfternoonPerWeek, { edits = edits + (s.id to state.copy(maxAfternoonPerWeek = it)) }, Modifier.weight(0.8f).padding(2.dp), singleLine = true)
        }
    }
    // Each field is parsed separately, and blank or unparseable text saves null for that limit.
    // All subjects are sent in one controller call with a single status message.
    Button(onClick = {
        controller.updateSubjectClassRules(
            edits.map { (subjectId, state) ->
                project.subjectClassRule(subjectId, classId).copy(
                    maxPeriodsPerSession = state.maxPerSession.trim().toIntOrNull(),
                    maxMorningPeriodsPerWeek = state.maxMorningPerWeek.trim().toIntOrNull(),
                    maxAfternoonPeriodsPerWeek = state.maxAfternoonPerWeek.trim().toIntOrNull(),
                )
            },
            "Đã lưu giới hạn tiết của môn theo lớp. Cần xếp lại TKB để áp dụng.",
        )
    }) { Text("Lưu giới hạn") }
}

@Composable
private fun SubjectBlockEditor(controller: AppController, subjectId: String) {
    // A null class means the rule that applies to all classes. It resets when another subject is
    // selected.
    var classId by remember(subjectId) { mutableStateOf<String?>(null) }
    // Matches classId exactly, so the all-classes rule is found only while no class chip is
    // chosen.
    val rule = controller.project.subjectConsecutiveRules.firstOrNull { it.subjectId == subjectId && it.classId == classId }
    // Both drafts reset when the stored rule, subject or class changes. Without a rule they start
    // at 0 blocks of length 2.
    var blocks by remember(rule, subjectId, classId) { mutableStateOf((rule?.doublePeriodsPerWeek ?: 0).toString()) }
    var length by remember(rule, subjectId, classId) { mutableStateOf(rule?.blockLength ?: 2) }
    SubjectClassChips(controller.project, subjectId, classId) { classId = it }
    OutlinedTextField(blocks, { blocks = it }, label = { Text("Số block mỗi tuần") })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only lengths 2 and 3 can be picked. A stored length outside those leaves both chips
        // unselected until one is clicked.
        listOf(2, 3).forEach { n -> FilterChip(selected = length == n, onClick = { length = n }, label = { Text("$n tiết liền") }) }
    }
    // Unparseable block text is saved as 0.
    Button(onClick = { controller.updateSubjectConsecutiveRule(subjectId, blocks.trim().toIntOrNull() ?: 0, classId, length) }) { Text("Lưu tiết đôi") }
}

/** The classes that have an assignment of this subject. */
internal fun classesWithSubject(project: SchoolProject, subjectId: String?) =
    project.classes.filter { c -> project.assignments.any { it.classId == c.id && it.subjectId == subjectId } }

/** "Mọi lớp" or one of the classes that have an assignment of this subject. */
@Composable
private fun SubjectClassChips(project: SchoolProject, subjectId: String, classId: String?, onSelect: (String?) -> Unit) {
    // A null classId is shown by selecting the leading all-classes chip; ifEmpty turns that chip's
    // id back into null on click.
    ChipSet(listOf("" to "Mọi lớp") + classesWithSubject(project, subjectId).map { it.id to it.code }, setOf(classId.orEmpty())) { onSelect(it.ifEmpty { null }) }
}

@Composable
private fun CombinedEditor(controller: AppController, subjectId: String) {
    val project = controller.project
    // A map from assignment id to assignment, so group membership can be checked without scanning
    // assignments for each id.
    val byId = project.assignments.associateBy { it.id }
    // Lists every combined group that contains at least one assignment of this subject, with a
    // delete button for each.
    project.combinedLessonGroups.filter { g -> g.assignmentIds.any { byId[it]?.subjectId == subjectId } }.forEach { group ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(group.name, Modifier.weight(1f))
            TextButton(onClick = { controller.removeCombinedLessonGroup(group) }) { Text("Xóa") }
        }
    }
    val assignments = project.assignments.filter { it.subjectId == subjectId }
    // The new-group drafts reset whenever another subject is selected.
    var teacherId by remember(subjectId) { mutableStateOf<String?>(null) }
    var classIds by remember(subjectId) { mutableStateOf(emptySet<String>()) }
    Text("Ghép lớp mới: chọn giáo viên và các lớp học cùng lúc", fontWeight = FontWeight.Bold)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Only teachers who teach this subject in some assignment can be chosen.
        project.teachers.filter { t -> assignments.any { t.id in it.teacherIds } }.forEach { t ->
            FilterChip(selected = t.id == teacherId, onClick = { teacherId = t.id }, label = { Text(t.timetableName) })
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        project.classes.filter { c -> assignments.any { it.classId == c.id } }.forEach { c ->
            FilterChip(selected = c.id in classIds, onClick = { classIds = if (c.id in classIds) classIds - c.id else classIds + c.id }, label = { Text(c.code) })
        }
    }
    // Enabled only with a teacher and at least two classes. The return@Button still guards the
    // null case inside the click handler.
    Button(onClick = { controller.addCombinedLessonGroup(subjectId, teacherId ?: return@Button, classIds) }, enabled = teacherId != null && classIds.size > 1) { Text("Tạo môn ghép") }
}

@Composable
private fun ShiftSplitEditor(controller: AppController) {
    val project = controller.project
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Toggling keeps the existing groups and only switches the feature on or off.
        Checkbox(project.shiftSplitEnabled, { controller.updateShiftSplitConfiguration(it, project.shiftSplitGroups) })
        Text("Bật chia ca theo nhóm lớp")
    }
    project.shiftSplitGroups.forEach { group ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${project.campusName(group.campusId)}: ${group.classIds.mapNotNull { id -> project.classes.firstOrNull { it.id == id }?.code }.joinToString()} – " +
                    group.shiftedSubjectIds.mapNotNull { id -> project.subjects.firstOrNull { it.id == id }?.code }.joinToString() +
                    " học ${if (group.shiftedSession == Session.MORNING) "sáng" else "chiều"}",
                Modifier.weight(1f),
            )
            TextButton(onClick = { controller.removeShiftSplitGroup(group.id) }) { Text("Xóa") }
        }
    }
    // Assumes at least one campus, since first() throws on an empty list. These drafts are
    // remembered without keys, so they persist after a group is added.
    var campusId by remember { mutableStateOf(project.campuses.first().id) }
    var classIds by remember { mutableStateOf(emptySet<String>()) }
    var subjectIds by remember { mutableStateOf(emptySet<String>()) }
    var shifted by remember { mutableStateOf(Session.AFTERNOON) }
    Text("Nhóm mới", fontWeight = FontWeight.Bold)
    ChipSet(project.campuses.map { it.id to it.name }, setOf(campusId)) { campusId = it }
    // The class chips show only classes on the chosen campus.
    ChipSet(project.classes.filter { it.campusId == campusId }.map { it.id to it.code }, classIds) { classIds = if (it in classIds) classIds - it else classIds + it }
    ChipSet(project.subjects.map { it.id to it.code }, subjectIds) { subjectIds = if (it in subjectIds) subjectIds - it else subjectIds + it }
    // The enum name serves as the chip id, and valueOf turns it back into the session.
    ChipSet(listOf(Session.MORNING.name to "Môn lệch ca học sáng", Session.AFTERNOON.name to "Môn lệch ca học chiều"), setOf(shifted.name)) { shifted = Session.valueOf(it) }
    // The other session is always the opposite of the shifted one. Adding a group also switches
    // the feature on and appends to the existing groups.
    Button(
        onClick = {
            val other = if (shifted == Session.MORNING) Session.AFTERNOON else Session.MORNING
            controller.updateShiftSplitConfiguration(true, project.shiftSplitGroups + ShiftSplitGroup(campusId = campusId, classIds = classIds.toList(), shiftedSubjectIds = subjectIds.toList(), shiftedSession = shifted, otherSession = other))
        },
        enabled = classIds.isNotEmpty() && subjectIds.isNotEmpty(),
    ) { Text("Thêm nhóm chia ca") }
}

@Composable
private fun ChipSet(values: List<Pair<String, String>>, selected: Set<String>, onClick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        values.forEach { (id, label) -> FilterChip(selected = id in selected, onClick = { onClick(id) }, label = { Text(label) }) }
    }
}

@Composable
private fun SubjectGroupEditor(controller: AppController, groupId: String) {
    val project = controller.project
    // Null when the selected id matches no group, which turns this editor into a creator for a new
    // group.
    val group = project.subjectGroups.firstOrNull { it.id == groupId }
    val rule = group?.let { project.subjectGroupRule(it.id) }
    // Drafts are keyed on groupId, so selecting another group reloads all four fields.
    var name by remember(groupId) { mutableStateOf(group?.name.orEmpty()) }
    var subjectIds by remember(groupId) { mutableStateOf(group?.subjectIds?.toSet().orEmpty()) }
    var maxPeriods by remember(groupId) { mutableStateOf(rule?.maxPeriodsPerSession?.toString().orEmpty()) }
    var maxDistinct by remember(groupId) { mutableStateOf(rule?.maxDistinctSubjectsPerSession?.toString().orEmpty()) }
    OutlinedTextField(name, { name = it }, label = { Text("Tên nhóm môn") })
    ChipSet(project.subjects.map { it.id to it.code }, subjectIds) { subjectIds = if (it in subjectIds) subjectIds - it else subjectIds + it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(maxPeriods, { maxPeriods = it }, label = { Text("Tối đa tiết/buổi") }, modifier = Modifier.width(170.dp))
        OutlinedTextField(maxDistinct, { maxDistinct = it }, label = { Text("Tối đa số môn/buổi") }, modifier = Modifier.width(170.dp))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = {
            val saved = SubjectGroup(id = group?.id ?: newId(), name = name.trim(), subjectIds = subjectIds.toList())
            controller.saveSubjectGroup(saved, SubjectGroupRule(saved.id, maxPeriods.trim().toIntOrNull(), maxDistinct.trim().toIntOrNull(), rule?.classIds.orEmpty()))
        }, enabled = name.isNotBlank() && subjectIds.isNotEmpty()) { Text("Lưu nhóm môn") }
        if (group != null) TextButton(onClick = { controller.removeSubjectGroup(group.id) }) { Text("Xóa nhóm") }
    }
}

/** Every constraint of the project as a row keyed in the grammar of deleteAppliedConstraints. */
private fun appliedConstraintRows(project: SchoolProject): List<AppliedConstraintRow> = buildList {
    // The lookups fall back to "?" for unknown ids, and a null class reads as the all-classes
    // label.
    fun subject(id: String) = project.subjects.firstOrNull { it.id == id }?.code ?: "?"
    fun schoolClass(id: String?) = id?.let { project.classes.firstOrNull { c -> c.id == id }?.code } ?: "mọi lớp"
    fun teacher(id: String) = project.teachers.firstOrNull { it.id == id }?.timetableName ?: "?"
    // One row per teacher, whatever the number of slots; the row shows the count.
    project.teacherUnavailableSlots.groupBy { it.teacherId }.forEach { (id, slots) -> add(AppliedConstraintRow("TU:$id", "GV ${teacher(id)}: ${slots.size} tiết không dạy", "Thời gian không dạy")) }
    // Each non-null or true field of a rule becomes its own row under a key ending in that field.
    // A rule with a 4-period limit and compact set gives two rows.
    project.teacherLoadRules.forEach { r ->
        val t = teacher(r.teacherId)
        r.maxPeriodsPerSession?.let { add(AppliedConstraintRow("TL:${r.teacherId}:PERIODS", "GV $t: tối đa $it tiết/buổi", "Tải dạy giáo viên")) }
        r.maxTeachingDaysPerWeek?.let { add(AppliedConstraintRow("TL:${r.teacherId}:DAYS", "GV $t: tối đa $it ngày/tuần", "Tải dạy giáo viên")) }
        r.maxSessionsPerWeek?.let { add(AppliedConstraintRow("TL:${r.teacherId}:SESSIONS", "GV $t: tối đa $it buổi/tuần", "Tải dạy giáo viên")) }
        r.maxMorningSessionsPerWeek?.let { add(AppliedConstraintRow("TL:${r.teacherId}:MORNING", "GV $t: tối đa $it buổi sáng", "Tải dạy giáo viên")) }
        r.maxAfternoonSessionsPerWeek?.let { add(AppliedConstraintRow("TL:${r.teacherId}:AFTERNOON", "GV $t: tối đa $it buổi chiều", "Tải dạy giáo viên")) }
        if (r.oneSessionPerDay) add(AppliedConstraintRow("TL:${r.teacherId}:ONE", "GV $t: chỉ 1 ca/ngày", "Tải dạy giáo viên"))
        if (r.compact) add(AppliedConstraintRow("TL:${r.teacherId}:COMPACT", "GV $t: ưu tiên dạy tập trung", "Tải dạy giáo viên"))
    }
    // Same per-field expansion for subject-class rules, keyed by subject and class.
    project.subjectClassRules.forEach { r ->
        val label = "${subject(r.subjectId)} · ${schoolClass(r.classId)}"
        val prefix = "SC:${r.subjectId}:${r.classId}"
        r.sessionMode?.let { add(AppliedConstraintRow("$prefix:SESSION", "$label: buổi ${it.name}", "Buổi học theo lớp")) }
        r.maxPeriodsPerSession?.let { add(AppliedConstraintRow("$prefix:MAX", "$label: tối đa $it tiết/buổi", "Giới hạn tiết môn")) }
        r.maxMorningPeriodsPerWeek?.let { add(AppliedConstraintRow("$prefix:MORNING_PERIODS", "$label: tối đa $it tiết sáng/tuần", "Giới hạn tiết môn")) }
        r.maxAfternoonPeriodsPerWeek?.let { add(AppliedConstraintRow("$prefix:AFTERNOON_PERIODS", "$label: tối đa $it tiết chiều/tuần", "Giới hạn tiết môn")) }
        if (r.oneSessionPerDay) add(AppliedConstraintRow("$prefix:ONE", "$label: 1 ca mỗi ngày", "Buổi học theo lớp"))
        if (r.alternateDays) add(AppliedConstraintRow("$prefix:ALT", "$label: học cách ngày", "Học cách ngày"))
    }
    project.subjectSessionRules.forEach { add(AppliedConstraintRow("SS:${it.subjectId}", "${subject(it.subjectId)}: buổi ${it.mode.name} cho mọi lớp", "Buổi học theo môn")) }
    // A null class is written as ALL in the key, and the label shows the all-classes text.
    project.subjectConsecutiveRules.forEach { add(AppliedConstraintRow("CB:${it.subjectId}:${it.classId ?: "ALL"}", "${subject(it.subjectId)} · ${schoolClass(it.classId)}: ${it.doublePeriodsPerWeek} block ${it.blockLength} tiết", "Tiết đôi / tiết liền")) }
    project.classUnavailableSlots.groupBy { it.classId }.forEach { (id, slots) -> add(AppliedConstraintRow("CU:$id", "Lớp ${schoolClass(id)}: ${slots.size} tiết nghỉ", "Thời gian lớp không học")) }
    // Grouped by (subject, class) pair, so each class and the all-classes case get separate rows.
    project.subjectUnavailableSlots.groupBy { it.subjectId to it.classId }.forEach { (key, slots) -> add(AppliedConstraintRow("SU:${key.first}:${key.second ?: "ALL"}", "${subject(key.first)} · ${schoolClass(key.second)}: ${slots.size} tiết không xếp", "Thời gian không xếp môn")) }
    project.roomUnavailableSlots.groupBy { it.roomId }.forEach { (id, slots) -> add(AppliedConstraintRow("RU:$id", "Phòng ${project.rooms.firstOrNull { it.id == id }?.code}: ${slots.size} tiết không dùng", "Phòng chức năng")) }
    project.combinedLessonGroups.forEach { add(AppliedConstraintRow("CG:${it.id}", it.name, "Môn học ghép")) }
    project.subjectGroups.forEach { add(AppliedConstraintRow("SG:${it.id}", "Nhóm ${it.name}", "Giới hạn nhóm môn")) }
    project.shiftSplitGroups.forEach { g -> add(AppliedConstraintRow("SH:${g.id}", "Chia ca ${project.campusName(g.campusId)}: ${g.classIds.size} lớp", "Chia ca theo nhóm lớp")) }
}

@Composable
private fun AppliedConstraintsPanel(controller: AppController, modifier: Modifier) {
    // Rebuilt on every composition from the current project, so rows vanish as soon as a delete or
    // undo changes the project.
    val rows = appliedConstraintRows(controller.project)
    // Holds row keys, not rows. Deleting one row also drops its key here.
    var selected by remember { mutableStateOf(emptySet<String>()) }
    var confirmClear by remember { mutableStateOf(false) }
    val toggle: (AppliedConstraintRow) -> Unit = { row -> selected = if (row.key in selected) selected - row.key else selected + row.key }
    val deleteOne: (AppliedConstraintRow) -> Unit = { row -> controller.deleteAppliedConstraints(setOf(row.key)); selected = selected - row.key }
    Column(modifier.background(MaterialTheme.colorScheme.surface)) {
        Text("Ràng buộc đã áp dụng (${rows.size})", Modifier.padding(8.dp), fontWeight = FontWeight.Bold)
        FlowRow(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = controller::undoConstraintChange, enabled = controller.canUndoConstraints) { Text("Hoàn tác") }
            TextButton(onClick = controller::redoConstraintChange, enabled = controller.canRedoConstraints) { Text("Làm lại") }
            // Deletes every selected key in one controller call, then empties the selection.
            TextButton(onClick = { controller.deleteAppliedConstraints(selected); selected = emptySet() }, enabled = selected.isNotEmpty()) { Text("Xóa đã chọn") }
            TextButton(onClick = { confirmClear = true }, enabled = rows.isNotEmpty()) { Text("Xóa tất cả") }
        }
        HorizontalDivider()
        LazyColumn(Modifier.weight(1f)) {
            // Row keys double as LazyColumn item keys, so each must be distinct within the list.
            items(rows.size, { rows[it].key }) { index -> AppliedConstraintItemContent(rows, selected, toggle, deleteOne)(this, index) }
        }
    }
    // The dialog receives a lambda that lowers the flag and clearAllConstraints as the action; the
    // message notes the clear can be undone.
    if (confirmClear) ConfirmDialog("Xóa tất cả ràng buộc?", "Có thể hoàn tác bằng nút Hoàn tác.", { confirmClear = false }, controller::clearAllConstraints)
}

/**
 * Each item closes the menu before acting. The first item's label flips between select and
 * deselect according to on.
 */
@Composable
internal fun ColumnScope.AppliedConstraintMenu(
    menuExpand: MutableState<Boolean>,
    onToggle: (AppliedConstraintRow) -> Unit,
    row: AppliedConstraintRow,
    onDeleteOne: (AppliedConstraintRow) -> Unit,
    on: Boolean,
) {
    DropdownMenuItem(text = { Text(if (on) "Bỏ chọn" else "Chọn") }, onClick = { menuExpand.value = false; onToggle(row) })
    DropdownMenuItem(text = { Text("Xóa ràng buộc này") }, onClick = { menuExpand.value = false; onDeleteOne(row) })
}
