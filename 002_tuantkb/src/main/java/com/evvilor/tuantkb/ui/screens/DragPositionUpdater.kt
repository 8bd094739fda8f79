/*
 * Adapts the drag-position update to an (Offset) -> Unit callback. The cell bounds map and the
 * hovered slot state are bound once here, so callers pass only the dragged center.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.evvilor.tuantkb.solver.TimetableSlot

internal class DragPositionUpdater(
    private val cellBounds: SnapshotStateMap<TimetableSlot, Rect>,
    private val hoveredSlot: MutableState<TimetableSlot?>,
) : (Offset) -> Unit {
    override fun invoke(center: Offset) {
        updateDragPosition(cellBounds, hoveredSlot, center)
    }
}
