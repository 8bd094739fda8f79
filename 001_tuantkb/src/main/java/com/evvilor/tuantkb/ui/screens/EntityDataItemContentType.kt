/*
 * Turns a per-item content-type function into an index lookup for a list of items.
 */
package com.evvilor.tuantkb.ui.screens
import com.evvilor.tuantkb.domain.Room

class EntityDataItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

internal class RoomItemContentType(
    private val contentType: (Room) -> Any?,
    private val items: List<Room>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
