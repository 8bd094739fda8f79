/*
 * Turns an item content-type function into an index-based lookup over a fixed item list.
 */
package com.evvilor.tuantkb.ui.screens

@Suppress("UNCHECKED_CAST")
internal class AssignmentExplorerItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
