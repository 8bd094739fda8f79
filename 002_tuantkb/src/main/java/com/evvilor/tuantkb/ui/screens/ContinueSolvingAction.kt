/*
 * Holds the controller so that a suspending call, made as if it were a function, resumes automatic
 * solving.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.AppController

internal class ContinueSolvingAction(
    private val controller: AppController,
) {
    suspend operator fun invoke() {
        controller.continueSolvingAutomatically()
    }
}
