/*
 * Turns a per-item content-type function into an index lookup by applying it to items[index].
 */
package com.evvilor.tuantkb.ui.screens

internal class EntityListPaneContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<EntityListEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
