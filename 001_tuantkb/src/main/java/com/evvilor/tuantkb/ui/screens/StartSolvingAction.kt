/*
 * Wraps startSolving in a no-argument callback that captures the controller and coroutine scope.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.AppController
import kotlinx.coroutines.CoroutineScope

internal fun startSolvingAction(
    controller: AppController,
    coroutineScope: CoroutineScope,
): () -> Unit = { startSolving(controller, coroutineScope) }
