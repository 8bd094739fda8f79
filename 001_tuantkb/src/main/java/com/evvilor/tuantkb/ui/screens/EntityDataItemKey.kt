/*
 * Turns a per-item key function into an index lookup that applies the key function to
 * items[index].
 */
package com.evvilor.tuantkb.ui.screens
import com.evvilor.tuantkb.domain.Room

class EntityDataItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

internal class RoomItemKey(
    private val key: (Room) -> Any,
    private val items: List<Room>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
