/*
 * Steps the teacher selection by delta positions within entities and reports the id reached.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Teacher

import kotlin.collections.getOrNull

internal class TeacherStepSelector(
    private val entities: List<Teacher>,
    private val item: Teacher,
    private val onSelected: (String) -> Unit
) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        val index = entities.indexOfFirst { it.id == item.id }
        // A delta of -1 at index 0 is coerced back to 0, so the first teacher is reported again.
        entities.getOrNull((index + delta).coerceIn(0, entities.lastIndex))?.let {
            onSelected(it.id)
        }
    }
}
