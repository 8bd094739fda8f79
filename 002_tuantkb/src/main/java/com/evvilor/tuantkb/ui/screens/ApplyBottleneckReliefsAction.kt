/*
 * Holds a fixed list of relief options so that a later suspending call passes that same list to
 * the controller.
 */
package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.BottleneckReliefOption

internal class ApplyBottleneckReliefsAction(
    private val controller: AppController,
    private val options: List<BottleneckReliefOption>,
) {
    /**
     * Must be called from a coroutine, because this is a suspend operator.
     */
    suspend operator fun invoke() {
        controller.applyBottleneckReliefsAndContinue(options)
    }
}
