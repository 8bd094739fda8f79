/*
 * Draws the row at a position, selecting it when its id equals selectedId, and passes a remembered
 * step-navigation callback over keyboardEntries plus a remembered callback that selects this
 * entry.
 */
package com.evvilor.tuantkb.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class EntityListPaneSecondItemContent(
    private val items: List<EntityListEntry>,
    private val selectedId: String?,
    private val keyboardEntries: List<EntityListEntry>,
    private val onSelect: (EntityListEntry) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        val selected = entry.id == selectedId
        EntityListRow(
            entry,
            selected,
            remember(keyboardEntries, entry, onSelect) {
                { step: Int ->
                    // Moves the selection through the keyboard-navigable entries.
                    val target = keyboardEntries.getOrNull(keyboardEntries.indexOf(entry) + step)
                    // For entries absent from keyboardEntries, indexOf returns -1, so step 1
                    // reaches index 0 and step -1 gives null; any out-of-range target leaves the
                    // selection as it is.
                    if (target != null) onSelect(target)
                }
            },
            remember(onSelect, entry) { { onSelect(entry) } },
        )
    }
}
