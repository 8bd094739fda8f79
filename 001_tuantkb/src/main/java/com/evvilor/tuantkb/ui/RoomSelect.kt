/*
 * Zero-argument callback that reports its room's id to the selection handler.
 */
package com.evvilor.tuantkb.ui

import com.evvilor.tuantkb.domain.Room

internal class RoomSelect(
    private val onRoomSelected: (String) -> Unit,
    private val room: Room
) : () -> Unit {
    fun select() = onRoomSelected(room.id)

    override fun invoke() {
        select()
    }
}
