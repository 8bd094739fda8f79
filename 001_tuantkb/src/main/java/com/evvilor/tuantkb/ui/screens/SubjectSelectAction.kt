/*
 * Select callback for one subject that reports its id to onSelected and does nothing else.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Subject

internal class SubjectSelectAction(
    private val onSelected: (String) -> Unit,
    private val item: Subject
) : () -> Unit {
    override fun invoke() {
        onSelected(item.id)
    }
}
