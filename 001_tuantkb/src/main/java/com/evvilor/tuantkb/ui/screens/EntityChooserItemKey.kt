/*
 * Resolves an index to a key by calling the key function on that item.
 */
package com.evvilor.tuantkb.ui.screens

@Suppress("UNCHECKED_CAST")
internal class EntityChooserItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
