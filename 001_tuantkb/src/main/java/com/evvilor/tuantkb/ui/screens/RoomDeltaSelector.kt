package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Room
import com.evvilor.tuantkb.domain.SchoolProject

/**
 * Forwards delta with this room's id, tab and project to selectRelative.
 */
internal class RoomDeltaSelector(
    private val item: Room,
    private val tab: DataTab,
    private val project: SchoolProject,
    private val onSelected: (String) -> Unit,
) : (Int) -> Unit {
    override fun invoke(delta: Int) = selectRelative(tab, project, onSelected, item.id, delta)
}
