/*
 * Binds one teacher, tab and project, so a caller supplying only a delta reaches selectRelative
 * with this teacher id and that delta.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.domain.SchoolProject
import com.evvilor.tuantkb.domain.Teacher

internal class TeacherRelativeSelectAction(
    private val item: Teacher,
    private val tab: DataTab,
    private val project: SchoolProject,
    private val onSelected: (String) -> Unit
) : (Int) -> Unit {
    override fun invoke(delta: Int) {
        selectRelative(tab, project, onSelected, item.id, delta)
    }
}
