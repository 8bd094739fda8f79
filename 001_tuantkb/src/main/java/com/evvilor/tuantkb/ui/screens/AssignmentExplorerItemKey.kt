/*
 * Maps a list index to its item's key by applying the key function.
 */
package com.evvilor.tuantkb.ui.screens

@Suppress("UNCHECKED_CAST")
internal class AssignmentExplorerItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
