package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Room

/**
 * Maps an index to its room's content type, which may be null.
 */
private class EntityDataItemContentType(
    private val contentType: (Room) -> Any?,
    private val items: List<Room>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
