/*
 * Binds one school class, tab and project, so a caller supplying only a delta reaches
 * selectRelative with this class id and that delta.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.SchoolClass
import com.evvilor.tuantkb.domain.SchoolProject

private class SchoolClassRelativeSelectAction(
    private val item: SchoolClass,
    private val tab: DataTab,
    private val project: SchoolProject,
    private val onSelected: (String) -> Unit
) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        selectRelative(tab, project, onSelected, item.id, delta)
    }
}
