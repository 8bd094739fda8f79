/*
 * Binds a subject to the controller so callers supply only the move direction.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.domain.Subject

internal class SubjectMover(
    private val controller: AppController,
    private val item: Subject,
) : (Int) -> Unit {
    /**
     * The direction goes to moveSubject unchanged.
     */
    override fun invoke(direction: Int) = controller.moveSubject(item.id, direction)
}
