package com.evvilor.tuantkb.ui

internal class KeyOfIndexAlt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Same lookup as KeyOfIndex; the index must lie within items.
     */
    override fun invoke(index: Int) = key(items[index])
}
