/*
 * Menu entry point that suspends while the controller continues solving automatically.
 */
package com.evvilor.tuantkb.ui

import com.evvilor.tuantkb.AppController

internal suspend fun continueSolvingFromMenu(controller: AppController) {
    controller.continueSolvingAutomatically()
}
