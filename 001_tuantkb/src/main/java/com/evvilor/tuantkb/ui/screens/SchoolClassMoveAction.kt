/*
 * Adapts a position callback for one school class into controller.moveClass, passing the class id
 * and the received position unchanged.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.SchoolClass

private class SchoolClassMoveAction(
    private val controller: AppController,
    private val item: SchoolClass
) : (Int) -> Unit {
    override fun invoke(position: Int) {
        controller.moveClass(item.id, position)
    }
}
