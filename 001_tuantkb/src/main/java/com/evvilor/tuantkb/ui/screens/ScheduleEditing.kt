/*
 * Builds the editable timetable of step 4 and its drag-and-drop editing in Compose. A single
 * ScheduleEditState holds the shared state: grid cells record their window bounds in it,
 * dragToGrid turns pointer drags into a hovered slot, and finishDrag turns a drop into a move
 * preview for a placed lesson or an insert preview for an unplaced one. Previews the controller
 * can apply wait in the pending fields until EditDialogs confirms or cancels them. Refused
 * previews wait in the rejected fields until their errors are closed. Selection, lock toggling,
 * the lesson menu and key handling call AppController directly, and both the compact whole-school
 * grid and the unplaced list reuse the same state.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.LessonPlacement
import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Session
import com.evvilor.tuantkb.domain.timetableName
import com.evvilor.tuantkb.solver.ManualInsertPreview
import com.evvilor.tuantkb.solver.ManualMovePreview
import com.evvilor.tuantkb.solver.TimetableSlot
import com.evvilor.tuantkb.solver.slotLabel
import com.evvilor.tuantkb.ui.ScheduleViewMode
import com.evvilor.tuantkb.ui.components.ScrollableColumn

/** Drag state, cell positions and the previews waiting for confirmation in step 4. */
internal class ScheduleEditState {
    /**
     * Placement id of the placed lesson being dragged, set when a drag starts in
     * EditableLessonCell. If this and the unplaced id were both set, finishDrag would treat the
     * drop as a move, because it checks this field first.
     */
    val draggedPlacementId = mutableStateOf<String?>(null)
    /**
     * Assignment id of an unplaced lesson dragged from UnplacedLessons. Such a lesson has no
     * source slot.
     */
    val draggedUnplacedAssignmentId = mutableStateOf<String?>(null)
    /**
     * Slot the drag started from. It stays null for unplaced lessons, so any hovered cell counts
     * as a new target.
     */
    val draggedSlot = mutableStateOf<TimetableSlot?>(null)
    /**
     * Slot under the pointer during a drag. It is null when the pointer is outside every recorded
     * cell.
     */
    val hoveredSlot = mutableStateOf<TimetableSlot?>(null)
    /**
     * Move preview the controller accepted. While it is non-null, EditDialogs shows its
     * confirmation dialog.
     */
    val pendingMove = mutableStateOf<ManualMovePreview?>(null)
    /**
     * Move preview the controller refused. Its errors are shown until the dialog is closed.
     */
    val rejectedMove = mutableStateOf<ManualMovePreview?>(null)
    /**
     * Insert preview waiting for confirmation. It is set by a drop of an unplaced lesson or by
     * picking a suggestion in UnplacedLessons.
     */
    val pendingInsert = mutableStateOf<ManualInsertPreview?>(null)
    val rejectedInsert = mutableStateOf<ManualInsertPreview?>(null)
    /**
     * Placement targeted by Delete and highlighted in both grids.
     */
    val selectedPlacementId = mutableStateOf<String?>(null)
    val focus = FocusRequester()
    /**
     * Window-space bounds of each grid cell, written on every layout of an EditableLessonCell and
     * searched by updateDragPosition. Entries are overwritten per slot and are not removed here.
     */
    val cellBounds = mutableStateMapOf<TimetableSlot, Rect>()

    /**
     * Bundles the drag and preview states into the handler passed to detectDragGestures as
     * onDragEnd.
     */
    fun finish(controller: AppController) = FinishDragAction(
        controller, draggedPlacementId, draggedUnplacedAssignmentId, draggedSlot, hoveredSlot, pendingMove, rejectedMove, pendingInsert, rejectedInsert,
    )

    /**
     * Built from the four drag fields only, and used as onDragCancel. The pending and rejected
     * previews are not passed to it.
     */
    fun reset() = ResetDragAction(draggedPlacementId, draggedUnplacedAssignmentId, draggedSlot, hoveredSlot)

    fun select(placementId: String) {
        selectedPlacementId.value = placementId
        // The selection is stored before focus is requested, so key events that arrive once focus
        // lands act on this placement.
        focus.requestFocus()
    }
}

/** Delete sends the selected lesson to the unplaced list; Ctrl+Z undoes the last schedule edit. */
internal fun scheduleKey(controller: AppController, state: ScheduleEditState, event: KeyEvent): Boolean = when {
    // Only key-down events act, so one press fires once. Other event types return false and stay
    // unconsumed.
    event.type != KeyEventType.KeyDown -> false
    // With nothing selected, the let is skipped and false is returned, leaving Delete to other
    // handlers. Otherwise the controller's Boolean result is returned.
    event.key == Key.Delete -> state.selectedPlacementId.value?.let(controller::deletePlacementToUnplaced) ?: false
    // Ctrl+Z is reported as consumed after the undo call.
    event.key == Key.Z && event.isCtrlPressed -> { controller.undoScheduleEdit(); true }
    else -> false
}

/** The slot whose cell holds the pointer (both in window coordinates), or none. */
internal fun updateDragPosition(cellBounds: SnapshotStateMap<TimetableSlot, Rect>, hoveredSlot: MutableState<TimetableSlot?>, position: Offset) {
    // For example, a cell at left 100, top 50, 96 wide and 26 high contains the pointer at (150,
    // 60), so its slot becomes hovered. At (150, 90) no cell matches and the value becomes null.
    // If bounds overlapped, the first entry in iteration order would win.
    hoveredSlot.value = cellBounds.entries.firstOrNull { it.value.contains(position) }?.key
}

/**
 * Clears the whole drag and is called after every drop. Preview fields are left untouched.
 */
internal fun resetDrag(
    draggedPlacementId: MutableState<String?>,
    draggedUnplacedAssignmentId: MutableState<String?>,
    draggedSlot: MutableState<TimetableSlot?>,
    hoveredSlot: MutableState<TimetableSlot?>,
) {
    draggedPlacementId.value = null
    draggedUnplacedAssignmentId.value = null
    draggedSlot.value = null
    hoveredSlot.value = null
}

/** Previews a move of the placement with this id; an applicable one waits for confirmation, another shows its reasons. */
internal fun requestMove(
    controller: AppController,
    pendingMove: MutableState<ManualMovePreview?>,
    rejectedMove: MutableState<ManualMovePreview?>,
    assignmentId: String,
    targetSlot: TimetableSlot,
) {
    // The controller decides applicability. The preview itself carries the moves, messages and
    // errors the dialogs show later.
    val preview = controller.previewManualMove(assignmentId, targetSlot)
    // Exactly one of the two fields is set per call, which picks either the confirmation dialog or
    // the refusal dialog.
    if (preview.canApply) pendingMove.value = preview else rejectedMove.value = preview
}

/** On a drop over another slot: a placed lesson becomes a move preview, an unplaced one an insert preview. */
internal fun finishDrag(
    controller: AppController,
    draggedPlacementId: MutableState<String?>,
    draggedUnplacedAssignmentId: MutableState<String?>,
    draggedSlot: MutableState<TimetableSlot?>,
    hoveredSlot: MutableState<TimetableSlot?>,
    pendingMove: MutableState<ManualMovePreview?>,
    rejectedMove: MutableState<ManualMovePreview?>,
    pendingInsert: MutableState<ManualInsertPreview?>,
    rejectedInsert: MutableState<ManualInsertPreview?>,
) {
    // The values are read up front because resetDrag at the end clears these states.
    val target = hoveredSlot.value
    val placementId = draggedPlacementId.value
    val assignmentId = draggedUnplacedAssignmentId.value
    // A drop outside every cell (null target) or back onto the starting slot creates no preview.
    // An unplaced lesson has a null draggedSlot, so any cell it hits passes this check.
    if (target != null && target != draggedSlot.value) {
        if (placementId != null) {
            // Placed lessons take precedence. The placement id and the target go to an action
            // built from the pending and rejected move states.
            RequestMoveAction(controller, pendingMove, rejectedMove)(placementId, target)
        } else if (assignmentId != null) {
            val preview = controller.previewUnplacedPlacement(assignmentId, target)
            // Mirrors requestMove for inserts: an applicable preview waits for confirmation, any
            // other shows its errors.
            if (preview.canApply) pendingInsert.value = preview else rejectedInsert.value = preview
        }
    }
    // Runs on every path, so the next drag starts with no dragged item and no hovered slot.
    resetDrag(draggedPlacementId, draggedUnplacedAssignmentId, draggedSlot, hoveredSlot)
}

/** Lets a composable be dragged onto the grid; start records what is dragged. The pointer is its current place plus the local position. */
@Composable
internal fun Modifier.dragToGrid(controller: AppController, state: ScheduleEditState, key: Any, start: () -> Unit): Modifier {
    // Last known window position of this element. Drag positions arrive relative to it.
    val origin = remember { mutableStateOf(Offset.Zero) }
    // Updated on each layout, so an element that was scrolled or moved still converts correctly.
    return onGloballyPositioned { origin.value = it.positionInWindow() }
        .pointerInput(key) {
            val update = DragPositionUpdater(state.cellBounds, state.hoveredSlot)
            // Each local position is shifted by origin. An element at window (40, 300) with the
            // pointer at local (12, 8) gives (52, 308), the same space cellBounds uses. Consuming
            // each change keeps the drag from reaching other pointer handlers.
            detectDragGestures(
                onDragStart = { start(); update(origin.value + it) },
                onDrag = { change, _ -> change.consume(); update(origin.value + change.position) },
                onDragEnd = state.finish(controller),
                onDragCancel = state.reset(),
            )
        }
}

/** One grid cell of step 4: click selects a lesson, drag it away, Ctrl+click fixes it, right click opens the lesson menu. */
@Composable
internal fun EditableLessonCell(controller: AppController, state: ScheduleEditState, mode: ScheduleViewMode, slot: TimetableSlot, lessons: List<LessonPlacement>) {
    val project = controller.project
    val menu = remember { mutableStateOf(false) }
    val bulk = remember { mutableStateOf(false) }
    // Only the first lesson in the cell is selectable, draggable and lockable. The text below
    // still lists every lesson, joined by " / ".
    val placement = lessons.firstOrNull()
    val fixed = placement != null && controller.isPlacementFixed(placement.id)
    // The drop highlight also needs an active drag, so a leftover hovered slot alone does not tint
    // a cell.
    val hovered = state.hoveredSlot.value == slot && (state.draggedPlacementId.value != null || state.draggedUnplacedAssignmentId.value != null)
    Box(
        Modifier.fillMaxSize()
            .onGloballyPositioned { state.cellBounds[slot] = it.boundsInWindow() }
            .background(
                when {
                    // The order of these checks sets the priority: drop target, then selection,
                    // then fixed, then any placed lesson, else transparent.
                    hovered -> MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)
                    placement != null && placement.id == state.selectedPlacementId.value -> MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)
                    fixed -> Color(0xFFFFE2B8)
                    placement != null -> MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
                    else -> Color.Transparent
                }
            )
            .pointerInput(placement?.id) {
                // Keyed by placement id, so the handler is rebuilt when the cell's first lesson
                // changes. Empty cells only get the context-menu handler.
                awaitPointerEventScope {
                    if (placement != null) awaitLessonGridCellPointer(placement.id, { controller.togglePlacementFixed(placement.id) }, menu) else gridCellContextMenu(menu)
                }
            }
            .clickable(enabled = placement != null) { placement?.let { state.select(it.id) } }
            .then(if (placement != null) Modifier.dragToGrid(controller, state, placement.id) { state.draggedPlacementId.value = placement.id; state.draggedSlot.value = slot } else Modifier)
            .padding(4.dp),
    ) {
        // A lock glyph prefixes cells whose first lesson is fixed.
        Text((if (fixed) "🔒 " else "") + lessons.joinToString(" / ") { lessonText(project, mode, it) }, style = MaterialTheme.typography.bodySmall)
        DropdownMenu(menu.value, { menu.value = false }) {
            if (placement != null) LessonMenuItems(controller, placement, menu)
            // The bulk entry appears in class view even for empty cells, and in other modes only
            // when the cell holds a lesson. Choosing it closes the menu and opens the dialog.
            if (mode == ScheduleViewMode.CLASS || placement != null) DropdownMenuItem(text = { Text("Xếp một môn cho nhiều lớp tại ô này…") }, onClick = { menu.value = false; bulk.value = true })
        }
    }
    // The dialog starts on the subject of the cell's first lesson. It starts with no subject when
    // the cell is empty or its assignment is not found.
    if (bulk.value) BulkInsertDialog(controller, slot, placement?.let { p -> project.assignments.firstOrNull { it.id == p.assignmentId }?.subjectId }) { bulk.value = false }
}

@Composable
private fun LessonMenuItems(controller: AppController, placement: LessonPlacement, menu: MutableState<Boolean>) {
    // The label and the action follow the current fixed flag, so the same item locks or unlocks.
    // Every item closes the menu before calling the controller.
    DropdownMenuItem(
        text = { Text(if (controller.isPlacementFixed(placement.id)) "Mở khóa tiết" else "Khóa tiết") },
        onClick = { menu.value = false; controller.togglePlacementFixed(placement.id) },
    )
    DropdownMenuItem(text = { Text("Đưa về Chưa xếp") }, onClick = { menu.value = false; controller.deletePlacementToUnplaced(placement.id) })
    DropdownMenuItem(text = { Text("Cho lớp nghỉ tiết này") }, onClick = { menu.value = false; controller.markPlacementAsClassBreak(placement.id) })
}

@Composable
private fun BulkInsertDialog(controller: AppController, slot: TimetableSlot, initialSubjectId: String?, onDismiss: () -> Unit) {
    val project = controller.project
    // Both selections are remembered only while the dialog is composed, so reopening starts again
    // from initialSubjectId with no classes.
    var subjectId by remember { mutableStateOf(initialSubjectId) }
    var classIds by remember { mutableStateOf(emptySet<String>()) }
    // The confirm button is enabled only with a subject and at least one class, so subjectId is
    // non-null whenever it is clicked. The dialog closes only when bulkInsertSubjectAtSlot returns
    // true; otherwise it stays open with its choices.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Xếp một môn cho nhiều lớp · ${slotLabel(slot)}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Picking a subject clears the chosen classes, because the class chips below
                    // depend on the subject.
                    project.subjects.forEach { s -> FilterChip(selected = s.id == subjectId, onClick = { subjectId = s.id; classIds = emptySet() }, label = { Text(s.code) }) }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only the classes that classesWithSubject returns for the chosen subject are
                    // offered. Tapping a chip adds or removes its id.
                    classesWithSubject(project, subjectId).forEach { c ->
                        FilterChip(selected = c.id in classIds, onClick = { classIds = if (c.id in classIds) classIds - c.id else classIds + c.id }, label = { Text(c.code) })
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = { if (controller.bulkInsertSubjectAtSlot(subjectId!!, classIds.toList(), slot)) onDismiss() }, enabled = subjectId != null && classIds.isNotEmpty()) { Text("Xếp") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Hủy") } },
    )
}

/** Confirmation of a pending move or insert, and the reasons of a refused one. */
@Composable
internal fun EditDialogs(controller: AppController, state: ScheduleEditState) {
    // A pending move and a pending insert each get their own dialog, so both can show at once. The
    // move body lists each from → to step, then constraint changes, then repair messages. Apply
    // clears the pending state before calling the controller.
    state.pendingMove.value?.let { preview ->
        AlertDialog(
            onDismissRequest = { state.pendingMove.value = null },
            title = { Text(if (preview.isSwap) "Đổi chỗ hai tiết?" else "Chuyển tiết?") },
            text = { Column { (preview.moves.map { "${slotLabel(it.from)} → ${slotLabel(it.to)}" } + preview.constraintChanges.messages + preview.repairMessages).forEach { Text("• $it") } } },
            confirmButton = { Button(onClick = { state.pendingMove.value = null; controller.applyManualMove(preview) }) { Text("Áp dụng") } },
            dismissButton = { TextButton(onClick = { state.pendingMove.value = null }) { Text("Hủy") } },
        )
    }
    // The insert body lists change messages, then warnings, then constraint changes.
    state.pendingInsert.value?.let { preview ->
        AlertDialog(
            onDismissRequest = { state.pendingInsert.value = null },
            title = { Text("Xếp tiết vào ${slotLabel(preview.target)}?") },
            text = { Column { (preview.changeMessages + preview.warnings + preview.constraintChanges.messages).forEach { Text("• $it") } } },
            confirmButton = { Button(onClick = { state.pendingInsert.value = null; controller.applyUnplacedPlacement(preview) }) { Text("Áp dụng") } },
            dismissButton = { TextButton(onClick = { state.pendingInsert.value = null }) { Text("Hủy") } },
        )
    }
    // A rejected move wins over a rejected insert when both exist. Only the first six errors are
    // listed.
    val refused = state.rejectedMove.value?.errors ?: state.rejectedInsert.value?.errors
    if (refused != null) {
        // Closing clears both rejections, so a rejected insert hidden behind a rejected move is
        // dismissed too.
        val close = { state.rejectedMove.value = null; state.rejectedInsert.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Không thể xếp vào ô này") },
            text = { Column { refused.take(6).forEach { Text("• $it") } } },
            confirmButton = { TextButton(onClick = close) { Text("Đóng") } },
        )
    }
}

/** Whole school at a glance: one column per class, one row per slot. */
@Composable
internal fun CompactSchoolView(controller: AppController, state: ScheduleEditState) {
    val project = controller.project
    val hovered = remember { mutableStateOf<String?>(null) }
    // These lookups are rebuilt on each composition: assignments by id, and placements by the pair
    // of slot and class id. A placement whose assignment is missing gets a null class and never
    // matches a column.
    val byId = project.assignments.associateBy { it.id }
    val placedAt = project.placements.groupBy { TimetableSlot(it.dayOfWeek, it.session, it.period) to byId[it.assignmentId]?.classId }
    // Shows the text of the last hovered cell, or a usage hint until a cell is hovered.
    Text(hovered.value ?: "Di chuột lên một ô để xem đầy đủ; Ctrl+click để khóa, chuột phải để mở menu.", color = MaterialTheme.colorScheme.secondary)
    // Scrolls horizontally because the width grows with the class count: 90 dp for the label
    // column plus 96 dp per class.
    Column(Modifier.horizontalScroll(rememberScrollState())) {
        Row {
            CompactHeader("Tiết", 90)
            project.classes.forEach { CompactHeader(it.code, 96) }
        }
        // Without an afternoon session, only morning rows are built.
        val sessions = if (project.schedule.hasAfternoonSession) Session.entries else listOf(Session.MORNING)
        project.schedule.teachingDays.forEach { day ->
            sessions.forEach { session ->
                (1..if (session == Session.MORNING) project.schedule.morningPeriods else project.schedule.afternoonPeriods).forEach { period ->
                    Row {
                        // The row label is T, the day number, S for morning or C otherwise, then
                        // the period. Day 2, morning, period 3 gives "T2 S3".
                        CompactHeader("T$day ${if (session == Session.MORNING) "S" else "C"}$period", 90)
                        project.classes.forEach { c ->
                            val placement = placedAt[TimetableSlot(day, session, period) to c.id]?.firstOrNull()
                            val assignment = placement?.let { byId[it.assignmentId] }
                            val subject = assignment?.let { a -> project.subjects.firstOrNull { it.id == a.subjectId }?.code }.orEmpty()
                            // Teacher names are joined with commas, and unknown teacher ids are
                            // skipped.
                            val teachers = assignment?.teacherIds?.mapNotNull { id -> project.teachers.firstOrNull { it.id == id }?.timetableName }?.joinToString(",").orEmpty()
                            // The unavailable flag is true when any teacher of the lesson has an
                            // unavailable entry at this exact day, session and period.
                            // classUnavailable is checked even for empty cells. The context prefix
                            // gives the hover line its class code, day and period.
                            CompactCell(
                                controller,
                                CompactLessonCell(
                                    text = if (placement == null) "" else "$subject - $teachers",
                                    placementId = placement?.id,
                                    isFixed = placement != null && controller.isPlacementFixed(placement.id),
                                    unavailable = assignment?.teacherIds?.any { t -> project.teacherUnavailableSlots.any { it.teacherId == t && it.dayOfWeek == day && it.session == session && it.period == period } } == true,
                                    classUnavailable = project.classUnavailableSlots.any { it.classId == c.id && it.dayOfWeek == day && it.session == session && it.period == period },
                                    selected = placement != null && placement.id == state.selectedPlacementId.value,
                                ),
                                state,
                                "${c.code} · Thứ $day tiết $period: ",
                                hovered,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CompactHeader(text: String, width: Int) {
    val hovering = remember { mutableStateOf(false) }
    Text(
        text,
        Modifier.width(width.dp).height(26.dp).border(1.dp, MaterialTheme.colorScheme.outlineVariant)
            .pointerInput(text) { awaitPointerEventScope { compactCellHover(true, text, hovering) } }.padding(2.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
private fun CompactCell(controller: AppController, data: CompactLessonCell, state: ScheduleEditState, context: String, hovered: MutableState<String?>) {
    val hovering = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    // While this cell is hovered, it writes its context plus its text into the shared line shown
    // above the grid.
    if (hovering.value) hovered.value = context + data.text
    // Background priority is selection, then class unavailability, then teacher unavailability,
    // then fixed. The three pointer handlers are keyed by data, so they restart when the cell's
    // data no longer equals the previous value. Clicking selects only cells that hold a placement.
    Box(
        Modifier.width(96.dp).height(26.dp).border(1.dp, MaterialTheme.colorScheme.outlineVariant)
            .background(
                when {
                    data.selected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)
                    data.classUnavailable -> Color(0xFFDADADA)
                    data.unavailable -> Color(0xFFFDE2E1)
                    data.isFixed -> Color(0xFFFFE2B8)
                    else -> Color.Transparent
                }
            )
            .pointerInput(data) { awaitPointerEventScope { compactInteractiveHover(data, hovering) } }
            .pointerInput(data) { awaitPointerEventScope { compactInteractiveToggleFixed(data, controller::togglePlacementFixed) } }
            .pointerInput(data) { awaitPointerEventScope { compactInteractiveContextMenu(menu) } }
            .clickable(enabled = data.placementId != null) { data.placementId?.let(state::select) }
            .padding(2.dp),
    ) {
        Text(data.text, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        data.placementId?.let { id ->
            DropdownMenu(menu.value, { menu.value = false }) {
                // The placement is looked up again in the current project, so the menu acts on its
                // current fixed state. If the placement no longer exists, the menu is empty.
                controller.project.placements.firstOrNull { it.id == id }?.let { LessonMenuItems(controller, it, menu) }
            }
        }
    }
}

/** The unplaced lessons: drag one onto the grid, or ask for suggested slots. */
@Composable
internal fun UnplacedLessons(controller: AppController, state: ScheduleEditState, modifier: Modifier) {
    val project = controller.project
    var suggestFor by remember { mutableStateOf<String?>(null) }
    ScrollableColumn(modifier.background(MaterialTheme.colorScheme.surface)) {
        // The header totals the remaining periods of all unplaced lessons; two lessons with 2 and
        // 3 remaining give 5.
        Text("Chưa xếp (${controller.unplacedLessons.sumOf { it.remainingPeriods }} tiết)", Modifier.padding(8.dp), fontWeight = FontWeight.Bold)
        controller.unplacedLessons.forEach { lesson ->
            val subject = project.subjects.firstOrNull { it.id == lesson.assignment.subjectId }?.code
            val schoolClass = project.classes.firstOrNull { it.id == lesson.assignment.classId }?.code
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                // Dragging the label records only the assignment id. draggedSlot stays null, so
                // finishDrag turns a drop on any cell into an insert preview.
                Text(
                    "$subject · $schoolClass: ${lesson.remainingPeriods} tiết",
                    Modifier.weight(1f).dragToGrid(controller, state, lesson.assignment.id) { state.draggedUnplacedAssignmentId.value = lesson.assignment.id }.padding(vertical = 4.dp),
                )
                // Picks the assignment whose suggestions the dialog below shows.
                TextButton(onClick = { suggestFor = lesson.assignment.id }) { Text("Gợi ý") }
            }
        }
    }
    suggestFor?.let { assignmentId ->
        val suggestions = remember(assignmentId, project) { controller.suggestUnplacedPlacements(assignmentId) }
        AlertDialog(
            onDismissRequest = { suggestFor = null },
            title = { Text("Gợi ý vị trí") },
            text = {
                Column {
                    if (suggestions.isEmpty()) Text("Không tìm được vị trí phù hợp.")
                    // Picking a suggestion closes this dialog and puts its ready preview into
                    // pendingInsert, skipping the drag. EditDialogs then asks for confirmation
                    // just as it does after a drop.
                    suggestions.forEach { s ->
                        Column(Modifier.fillMaxWidth().clickable { suggestFor = null; state.pendingInsert.value = s.preview }.padding(6.dp)) {
                            Text("${slotLabel(s.slot)} · ${s.label}", fontWeight = FontWeight.Bold)
                            s.reasons.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { suggestFor = null }) { Text("Đóng") } },
        )
    }
}
