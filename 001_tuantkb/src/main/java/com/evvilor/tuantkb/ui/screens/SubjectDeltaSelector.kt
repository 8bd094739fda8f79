package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Subject

/**
 * Forwards delta with this subject's id, tab and project to selectRelative.
 */
internal class SubjectDeltaSelector(
    private val item: Subject,
    private val tab: DataTab,
    private val project: SchoolProject,
    private val onSelected: (String) -> Unit,
) : (Int) -> Unit {
    override fun invoke(delta: Int) = selectRelative(tab, project, onSelected, item.id, delta)
}
