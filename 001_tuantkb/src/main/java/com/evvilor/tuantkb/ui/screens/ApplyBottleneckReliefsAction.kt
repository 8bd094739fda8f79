package com.evvilor.tuantkb.ui.screens

import com.evvilor.tuantkb.AppController
import com.evvilor.tuantkb.BottleneckReliefOption

/**
 * Options are captured once at construction; a different list needs a new instance.
 */
private class ApplyBottleneckReliefsAction(
    private val controller: AppController,
    private val options: List<BottleneckReliefOption>
) {
    /**
     * Suspending, so it must be called from a coroutine.
     */
    suspend operator fun invoke() {
        controller.applyBottleneckReliefsAndContinue(options)
    }
}
