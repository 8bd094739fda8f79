/*
 * Binds a room's id to onSelected and setEditId as one no-argument callback.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.domain.Room

internal class RoomSelectEditAction(
    private val onSelected: (String) -> Unit,
    private val item: Room,
    private val editId: MutableState<String?>,
) : () -> Unit {
    /**
     * Runs onSelected first, then setEditId, each given this room's id.
     */
    override fun invoke() {
        onSelected(item.id)
        setEditId(editId, item.id)
    }
}
