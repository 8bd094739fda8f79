/*
 * Exposes the controller's dismissal of the fixed placement notice as a plain function value that
 * takes no arguments.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.AppController

internal class DismissFixedPlacementNoticeAction(
    private val controller: AppController,
) : () -> Unit {
    override fun invoke() {
        controller.dismissFixedPlacementNotice()
    }
}
