/*
 * Adapts a position callback for one teacher into controller.moveTeacher, passing the teacher id
 * and the received position unchanged.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.Teacher

internal class TeacherMoveAction(
    private val controller: AppController,
    private val item: Teacher
) : (Int) -> Unit {
    override fun invoke(position: Int) {
        controller.moveTeacher(item.id, position)
    }
}
