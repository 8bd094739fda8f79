package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.evvilor.tuantkb.solver.TimetableSlot

/**
 * The returned callback sends each pointer offset to updateDragPosition, using this bounds map and
 * hovered state.
 */
private fun updateDragPositionAction(
    cellBounds: SnapshotStateMap<TimetableSlot, Rect>,
    hoveredSlot: MutableState<TimetableSlot?>,
): (Offset) -> Unit = { pointer -> updateDragPosition(cellBounds, hoveredSlot, pointer) }
