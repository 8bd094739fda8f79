/*
 * Maps a list index to its item's key; out-of-range indices throw.
 */
package com.evvilor.tuantkb.ui

internal class KeyOfIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
