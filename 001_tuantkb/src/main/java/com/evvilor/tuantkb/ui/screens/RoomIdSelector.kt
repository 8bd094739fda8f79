/*
 * A shared function that returns the id of a given room.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Room

internal object RoomIdSelector : (Room) -> String {
    override fun invoke(item: Room): String = item.id
}
