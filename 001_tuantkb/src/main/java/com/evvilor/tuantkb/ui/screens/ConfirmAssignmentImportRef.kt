package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.AppController

/**
 * The controller is fixed at construction, so this callback always targets that one controller.
 */
internal class ConfirmAssignmentImportRef(private val controller: AppController) : () -> Unit {
    override fun invoke() {
        controller.confirmAssignmentImport()
    }
}
