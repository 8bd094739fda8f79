/*
 * Function object that returns the id of the Room it is given.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Room

private object RoomIdGetter : (Room) -> String {
    override fun invoke(room: Room): String = room.id
}
