package com.evvilor.tuantkb.ui

internal class ContentTypeOfIndexAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items; returns contentType of that item.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
