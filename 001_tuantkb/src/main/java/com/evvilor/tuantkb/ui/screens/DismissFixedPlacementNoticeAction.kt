package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.AppController

/**
 * Not suspending, so it can be used directly as a click handler.
 */
private class DismissFixedPlacementNoticeAction(
    private val controller: AppController
) : () -> Unit {
    override fun invoke() = controller.dismissFixedPlacementNotice()
}
