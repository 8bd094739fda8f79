/*
 * Turns a room's selection into a no-argument callback passing its id.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Room

internal class RoomSelectAction(
    private val onSelected: (String) -> Unit,
    private val item: Room,
) : () -> Unit {
    override fun invoke() = onSelected(item.id)
}
