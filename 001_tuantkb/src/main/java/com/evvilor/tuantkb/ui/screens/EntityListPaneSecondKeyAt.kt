/*
 * Applies a per-item key function to items[index], turning it into a lookup by position.
 */
package com.evvilor.tuantkb.ui.screens

internal class EntityListPaneSecondKeyAt(
    private val key: (Any) -> Any,
    private val items: List<EntityListEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
