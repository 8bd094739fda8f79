/*
 * Binds a room to the controller so callers supply only the move direction.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.Room

internal class RoomMover(
    private val controller: AppController,
    private val item: Room,
) : (Int) -> Unit {
    /**
     * The direction goes to moveRoom unchanged.
     */
    override fun invoke(direction: Int) = controller.moveRoom(item.id, direction)
}
