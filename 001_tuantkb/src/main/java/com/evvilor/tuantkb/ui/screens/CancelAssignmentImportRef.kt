/*
 * Callback that calls cancelAssignmentImport on the controller given at construction.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.AppController

internal class CancelAssignmentImportRef(private val controller: AppController) : () -> Unit {
    override fun invoke() {
        controller.cancelAssignmentImport()
    }
}
