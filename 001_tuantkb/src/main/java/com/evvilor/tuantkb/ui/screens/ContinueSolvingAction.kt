package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.AppController

/**
 * Unlike the plain callbacks here, this must be launched from a coroutine scope.
 */
private class ContinueSolvingAction(
    private val controller: AppController
) {
    suspend operator fun invoke() {
        controller.continueSolvingAutomatically()
    }
}
