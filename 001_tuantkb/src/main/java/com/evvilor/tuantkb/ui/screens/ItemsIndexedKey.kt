/*
 * Maps a row index to a key by passing the index and its subject to the given function.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Subject

internal class ItemsIndexedKey(
    private val key: (index: Int, item: Subject) -> Any,
    private val items: List<Subject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
