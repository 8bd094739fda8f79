package com.evvilor.tuantkb.ui

import com.evvilor.tuantkb.domain.SchoolClass

internal class SchoolClassSelect(
    private val onClassSelected: (String) -> Unit,
    private val schoolClass: SchoolClass
) : () -> Unit {
    /**
     * The class id is captured once, so every call reports that same id.
     */
    fun select() = onClassSelected(schoolClass.id)

    override fun invoke() {
        select()
    }
}
