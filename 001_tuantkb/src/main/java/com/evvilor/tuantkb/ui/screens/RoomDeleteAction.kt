/*
 * Packs a room's selection and delete-id update into one no-argument callback.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.runtime.MutableState
import com.evvilor.tuantkb.domain.Room

internal class RoomDeleteAction(
    private val onSelected: (String) -> Unit,
    private val item: Room,
    private val deleteId: MutableState<String?>,
) : () -> Unit {
    /**
     * Runs onSelected first, then setDeleteId, both with this room's id.
     */
    override fun invoke() {
        onSelected(item.id)
        setDeleteId(deleteId, item.id)
    }
}
