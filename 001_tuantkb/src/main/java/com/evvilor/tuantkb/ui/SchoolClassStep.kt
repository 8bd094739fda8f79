package com.evvilor.tuantkb.ui

import com.evvilor.tuantkb.domain.SchoolClass

internal class SchoolClassStep(
    private val classes: List<SchoolClass>,
    private val schoolClass: SchoolClass,
    private val onClassSelected: (String) -> Unit
) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        val index = classes.indexOfFirst { it.id == schoolClass.id }
        // Clamped to the list ends: index 1 of 4 with delta +5 picks index 3. An empty list makes
        // coerceIn throw.
        val target = classes.getOrNull(
            (index + delta).coerceIn(0, classes.lastIndex)
        )
        if (target != null) {
            onClassSelected(target.id)
        }
    }
}
