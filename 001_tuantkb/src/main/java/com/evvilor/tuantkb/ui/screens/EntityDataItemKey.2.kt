package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Room

/**
 * Maps an index to its room's key, and keys must stay unique within items.
 */
private class EntityDataItemKey(
    private val key: (Room) -> Any,
    private val items: List<Room>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
