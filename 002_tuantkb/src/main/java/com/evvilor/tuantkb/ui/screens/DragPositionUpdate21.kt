package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.evvilor.tuantkb.solver.TimetableSlot

/**
 * Returns a callback that hands each offset, with these bounds and the hovered-slot state, to
 * updateDragPosition.
 */
internal fun dragPositionUpdate21(
    cellBounds: SnapshotStateMap<TimetableSlot, Rect>,
    hoveredSlot: MutableState<TimetableSlot?>,
): (Offset) -> Unit =
    { position ->
        updateDragPosition(
            cellBounds = cellBounds,
            hoveredSlot = hoveredSlot,
            position = position,
        )
    }
