package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.AppController

/**
 * The receiver is fixed at construction, so this callback always targets that one controller.
 */
internal class ConfirmAssignmentImportRef(private val receiver: AppController) : () -> Unit {
    override fun invoke() {
        receiver.confirmAssignmentImport()
    }
}
