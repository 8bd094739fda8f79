/*
 * Moves the selection by a signed offset within the room list.
 */
package com.evvilor.tuantkb.ui

import com.evvilor.tuantkb.domain.Room

internal class RoomStep(
    private val rooms: List<Room>,
    private val room: Room,
    private val onRoomSelected: (String) -> Unit
) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        val index = rooms.indexOfFirst { it.id == room.id }
        // The position is clamped to the list ends: with 5 rooms, index 3 plus delta 4 selects
        // index 4.
        val target = rooms.getOrNull(
            (index + delta).coerceIn(0, rooms.lastIndex)
        )
        if (target != null) {
            onRoomSelected(target.id)
        }
    }
}
