/*
 * Applies a per-item content-type function to items[index], so callers can look items up by
 * position.
 */
package com.evvilor.tuantkb.ui.screens

internal class EntityListPaneSecondContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<EntityListEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
