/*
 * Select callback for one teacher that reports its id to onSelected and does nothing else.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.Teacher

internal class TeacherSelectAction(
    private val onSelected: (String) -> Unit,
    private val item: Teacher
) : () -> Unit {
    override fun invoke() {
        onSelected(item.id)
    }
}
