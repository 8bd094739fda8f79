/*
 * Moves a class selection by delta positions and reports the resulting class id.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.SchoolClass

import kotlin.collections.getOrNull

internal class SchoolClassStepSelector(
    private val entities: List<SchoolClass>,
    private val item: SchoolClass,
    private val onSelected: (String) -> Unit
) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        val index = entities.indexOfFirst { it.id == item.id }
        // The step is clamped at both ends. For example, index 2 of 3 with delta +1 stays at 2 and
        // reports the same id again.
        entities.getOrNull((index + delta).coerceIn(0, entities.lastIndex))?.let {
            onSelected(it.id)
        }
    }
}
