/*
 * Shifts the subject selection by delta positions and passes the new subject id to onSelected.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Subject

import kotlin.collections.getOrNull

internal class SubjectStepSelector(
    private val entities: List<Subject>,
    private val item: Subject,
    private val onSelected: (String) -> Unit
) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        val index = entities.indexOfFirst { it.id == item.id }
        // If the item is absent, index is -1, so a delta of +1 lands on index 0, the first
        // subject.
        entities.getOrNull((index + delta).coerceIn(0, entities.lastIndex))?.let {
            onSelected(it.id)
        }
    }
}
