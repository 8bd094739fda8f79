package com.evvilor.tuantkb.ui.screens

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Maps a list position to its item's content type, which may be null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
