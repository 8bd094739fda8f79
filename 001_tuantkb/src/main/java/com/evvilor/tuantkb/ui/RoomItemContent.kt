/*
 * Draws one room row of a lazy list. It looks up the room by index, marks it selected when its id
 * matches, and builds click and step callbacks that report room ids.
 */
package com.evvilor.tuantkb.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evvilor.tuantkb.domain.Room

internal class RoomItemContent(
    private val items: List<Room>,
    private val selectedRoomId: String?,
    private val onRoomSelected: (String) -> Unit,
    private val rooms: List<Room>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val room = items[index]
        val selected = room.id == selectedRoomId
        // Remembered so each callback object stays the same across recompositions until its inputs
        // change.
        val onSelect = remember(onRoomSelected, room) { RoomSelect(onRoomSelected, room) }
        val onStep = remember(rooms, room, onRoomSelected) {
            RoomStep(rooms, room, onRoomSelected)
        }
        ScheduleEntityRow(
            name = room.code,
            fullName = room.name.takeIf { it != room.code },
            selected = selected,
            onClick = onSelect,
            onStep = onStep
        )
    }
}
