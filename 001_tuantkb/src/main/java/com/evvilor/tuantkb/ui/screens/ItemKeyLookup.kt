package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.SchoolClass

/** Maps a list index to the key of the item at that position. */
class ItemKeyLookup(
    private val key: (SchoolClass) -> Any,
    private val items: List<SchoolClass>
) : (Int) -> Any {
    /**
     * Keys must be unique within the list, as lazy lists require.
     */
    override fun invoke(index: Int) = key(items[index])
}
