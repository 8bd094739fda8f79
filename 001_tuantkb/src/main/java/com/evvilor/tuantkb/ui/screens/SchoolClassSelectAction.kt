/*
 * Select callback for one school class that reports its id to onSelected and does nothing else.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.SchoolClass

private class SchoolClassSelectAction(
    private val onSelected: (String) -> Unit,
    private val item: SchoolClass
) : () -> Unit {
    override fun invoke() {
        onSelected(item.id)
    }
}
