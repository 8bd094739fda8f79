package com.evvilor.tuantkb.ui.screens

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Maps a list position to its item's key. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
